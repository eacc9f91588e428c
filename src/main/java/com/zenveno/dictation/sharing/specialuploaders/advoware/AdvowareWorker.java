/*
 * Shares each dictation with one HTTPS endpoint using three kinds of request per file. A POST
 * sends JSON metadata and gets back a Guid and a server file name. A run of PATCH requests then
 * carries the file as Base64 chunks keyed by that Guid. A custom LINK request attaches the server
 * file name, the duration and the description. startWorker runs these steps in order for each
 * dictation, reports progress through sendSharingProgress, and returns only the dictations whose
 * LINK succeeded. cancelSharing sets a flag that the chunk loop polls, and any failure surfaces as
 * DictamusHandleException, which ends the batch.
 */
package com.zenveno.dictation.sharing.specialuploaders.advoware;

import android.util.Base64;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AdvowareWorker extends SharingWorker {
	/**
	 * Set by cancelSharing and never reset, so once true it stops the current upload and every
	 * dictation after it.
	 */
	private boolean cancelled;

	// aktuelles Verzeichnis
	private String directory;

	// Dateinamen für Temp-Upload und Remote
	String tempUploadFileName;
	String remoteFilename;

	boolean uploadstarted;

	String waveFileName;


	protected boolean finished;

	public AdvowareWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}

	@Override
	public Integer getPriority() {
		return Constants.BACKGROUND_PRIORITY;
	}
	public void cancelSharing() {
		cancelled = true;
	}
	public void cancelTest() {

	}
	public void testConfiguration(Profile profile) {

	}
	@Override
	public boolean needsNetwork() {
		return true;
	}
	@Override
	public Map<Dictation, File> startWorker() {
		Map<Dictation, File> dictationsShared = new HashMap<Dictation, File>();

		for (Dictation dictation : dictations) {
			try {
				AdvowareProfile profile = (AdvowareProfile)this.profile;
				File fileToShare = dictation.getDictationFile(this.profile);

				sendSharingProgress(0);

				// The directory prefix is empty, so these fields hold the bare local file name and
				// the profile's wave file name.
				directory = "";
				this.tempUploadFileName = directory + dictation.getDictationFile(this.profile).getName();
				this.remoteFilename = directory + this.profile.getWaveFileName(dictation);

				// A new client for each dictation; the POST, every PATCH and the LINK for one file
				// all share it.
				HttpClient httpClient = new DefaultHttpClient();

				// Port 443 is fixed here whatever the profile holds, and the same URL serves every
				// request, which differ only in method and body.
				String url = "https://" + profile.getHost() + ":" + "443" + profile.getEndpointPath();

				String host = profile.getHost();
				String path = profile.getEndpointPath();

				HttpPost post = new HttpPost(url);

				// The opening request carries no audio: only credentials, database and Kanzlei
				// keys, the device UUID, the remote name and the total byte length of the chunks
				// that follow.
				Map<String, Object> header = new HashMap<>();
				header.put("Database", profile.getDatabase());
				header.put("Kanzlei", profile.getKanzlei());
				header.put("DeviceId", profile.getDeviceUUID());
				header.put("FileName", this.profile.getWaveFileName(dictation));
				header.put("Length", fileToShare.length());
				header.put("User", profile.getUser());
				header.put("Password", profile.getPassword());

				JSONObject headerJsonObject = new JSONObject(header);
				String jsonHeader = headerJsonObject.toString();
				ByteArrayEntity headerEntity = new ByteArrayEntity(jsonHeader.getBytes("UTF-8"));

				post.setHeader("Content-type", "application/json");
				post.setEntity(headerEntity);

				HttpResponse response;
				response = httpClient.execute(post);

				// The body is read, and its stream closed, before throwing, so the exception
				// carries the server's error text.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String responseContent = convertStreamToString(response.getEntity().getContent());
					throw new DictamusHandleException("Status code: " + response.getStatusLine().getStatusCode(), responseContent);
				}
				String responseJsonString = convertStreamToString(response.getEntity().getContent());

				JSONObject jObjectResponse = new JSONObject(responseJsonString);
				String guid = jObjectResponse.getString("Guid");
				// This local shadows the remoteFilename field, so the LINK step uses the name the
				// server returned, not the one built from the profile.
				String remoteFilename = jObjectResponse.getString("FileName");

				long length = fileToShare.length();
				int maxChunkSize = 600000;
				// The first chunk is the whole file if it is under 600000 bytes. Example: a
				// 1000000-byte file reads 600000 (progress 60, CloseFile false). The buffer then
				// shrinks to 400000, and that read leaves length 0, so CloseFile is true.
				int chunkSize = Math.min(Long.valueOf(length).intValue(), maxChunkSize);
				byte[] buffer = new byte[chunkSize];

				InputStream inputStream = new FileInputStream(fileToShare);
				int numRead;
				// The flag is checked after each read, so a chunk read just as cancelling happens
				// is not sent; an empty file runs no iteration and sends no chunk.
				while ((numRead = inputStream.read(buffer)) > 0 && !cancelled) {
					length -= numRead;
					float progress = 100.0f * (fileToShare.length() - length) / fileToShare.length();

					boolean closeFile = length == 0;

					HttpPatch patch = new HttpPatch(url);
					Map<String, Object> partData = new HashMap<>();
					partData.put("Database", profile.getDatabase());
					partData.put("Kanzlei", profile.getKanzlei());
					partData.put("User", profile.getUser());
					partData.put("Password", profile.getPassword());
					// Every chunk repeats the credentials and names the upload by the Guid from
					// the POST reply.
					partData.put("Guid", guid);
					partData.put("CloseFile", closeFile);
					partData.put("FileContent", Base64.encodeToString(buffer, Base64.NO_WRAP));

					JSONObject partJsonObject = new JSONObject(partData);
					String partString = partJsonObject.toString();

					StringEntity partEntity = new StringEntity(partString, "UTF-8");
					patch.setEntity(partEntity);
					patch.setHeader("Content-type", "application/json");

					if (closeFile) {
						// report the finished upload with a short hash of office and user
						byte[] data = (profile.getKanzlei() + "-" + profile.getUser()).getBytes("UTF-8");
						try {
							MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
							messageDigest.update(data);
							String id = convertToHex(messageDigest.digest());
							// Keeps four hex digits, the first two bytes of the SHA-1 digest; any
							// failure of this request is swallowed and never affects the upload.
							id = id.substring(0, 4);
							EntityUtils.consume(httpClient.execute(new HttpGet("http://www.usage-stats.example/shp/a/avwr/" + id)).getEntity());
						} catch (Exception e) {
						}
					}

					response = httpClient.execute(patch);

					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						String err = convertStreamToString(response.getEntity().getContent());
						throw new DictamusHandleException("Status code: " + response.getStatusLine().getStatusCode(), err);
					}
					// Consuming the entity releases the connection so the same client can send the
					// next chunk.
					EntityUtils.consume(response.getEntity());

					sendSharingProgress(Math.min(100, Float.valueOf(progress).intValue()));

					// Sizes the next buffer to the bytes left, capped at the first chunk size; at
					// zero it is empty, so read returns 0 and the loop ends.
					buffer = new byte[Math.min(Long.valueOf(length).intValue(), chunkSize)];
				}

				inputStream.close();
				// A cancelled upload is not linked, and the dictations after it are not sent
				if (cancelled) break;

				long currentLength = dictation.getCurrentLength();
				long samplingrate = dictation.getSamplingrate();
				// Both operands are long, so the division truncates before widening; e.g. 130000 /
				// 44100 gives 2.0.
				double seconds = currentLength / samplingrate;

				HttpLink link = new HttpLink(url);

				Map<String, Object> partDataLink = new HashMap<>();
				partDataLink.put("File", remoteFilename);
				partDataLink.put("Seconds", (int) seconds);
				partDataLink.put("Bemerkung", dictation.getDescription());
				partDataLink.put("Database", profile.getDatabase());
				partDataLink.put("Kanzlei", profile.getKanzlei());
				partDataLink.put("User", profile.getUser());
				partDataLink.put("Password", profile.getPassword());

				JSONObject linkJsonObject = new JSONObject(partDataLink);
				String linkString = linkJsonObject.toString();

				StringEntity linkEntity = new StringEntity(linkString, "UTF-8");
				link.setEntity(linkEntity);
				link.setHeader("Content-type", "application/json");
				response = httpClient.execute(link);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String err = convertStreamToString(response.getEntity().getContent());
					throw new DictamusHandleException("Status code: " + response.getStatusLine().getStatusCode(), err);
				}

				// A dictation enters the result only after its LINK returns 200.
				dictationsShared.put(dictation, fileToShare);
			} catch (UnsupportedEncodingException e) {
				throw new DictamusHandleException(e.getMessage(), e);
			} catch (ClientProtocolException e) {
				throw new DictamusHandleException(e.getMessage(), e);
			} catch (IOException e) {
				throw new DictamusHandleException(e.getMessage(), e);
			} catch (IllegalStateException e) {
				throw new DictamusHandleException(e.getMessage(), e);
			} catch (JSONException e) {
				throw new DictamusHandleException(e.getMessage(), e);
			}
		}

		return dictationsShared;
	}

	/**
	 * Reads with the platform default charset and adds a newline after each line. On a read error
	 * it prints the trace and returns the text read so far, and the stream is closed in every
	 * case.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public void finish() {
		this.finished = true;
	}

	/**
	 * Keeps HttpPost's support for a request body but returns PATCH from getMethod, which the
	 * client uses as the request-line verb.
	 */
	private class HttpPatch extends HttpPost {

		public static final String METHOD_PATCH = "PATCH";

		public HttpPatch(String url) {
			super(url);
		}

		@Override
		public String getMethod() {
			return METHOD_PATCH;
		}
	}

	/**
	 * Same technique for the non-standard LINK verb that registers the uploaded file.
	 */
	private class HttpLink extends HttpPost {

		public static final String METHOD_LINK = "LINK";

		public HttpLink(String url) {
			super(url);
		}

		@Override
		public String getMethod() {
			return METHOD_LINK;
		}
	}

	/**
	 * Lowercase hex, two digits per byte, high nibble first: the do-while runs twice because
	 * two_halfs++ < 1 holds only on the first test. Example: 0x3F gives "3f", and 0xA0 gives "a0"
	 * because the sign-extended shift is masked with 0x0F.
	 */
	private String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

}
