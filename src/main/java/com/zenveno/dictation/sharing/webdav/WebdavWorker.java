/*
 * Uploads a profile's dictation audio to a WebDAV server one dictation at a time. Each upload is
 * an HTTP PUT followed by a GET whose Content-Length must equal the local file size. When a
 * companion file exists, a second PUT on a fresh client sends it after the audio is verified. Any
 * failure becomes a DictamusHandleException that ends the loop, so dictations earlier in the list
 * stay uploaded but no result map is returned. getNewHttpClient picks the client type from the
 * profile's untrusted-certificate flag.
 */
package com.zenveno.dictation.sharing.webdav;

import android.net.Uri;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebdavWorker extends SharingWorker {

    boolean uploadstarted = false;
    /**
     * Overwritten on every pass of startWorker, so after a run it holds the remote name of the
     * last dictation attempted.
     */
    String remoteFilename;
    String localFileName;
    String waveFileName;

	/**
	 * Passes every write through to the wrapped stream and adds the bytes written to a counter.
	 * The counter is volatile so another thread can read it while writing goes on.
	 */
	public class OutputStreamProgress extends OutputStream {

        private final OutputStream outstream;
        private volatile long bytesWritten = 0;

        public OutputStreamProgress(final OutputStream outstream) {
            this.outstream = outstream;
        }

        @Override
        public void write(int oneByte) throws IOException {
            outstream.write(oneByte);
            bytesWritten++;
        }
        
        
        @Override
        public void write(byte[] buffer) throws IOException {
        	outstream.write(buffer);
            bytesWritten += buffer.length;
        }
        
        
        @Override
        public void write (byte[] buffer, int offset, int count) throws IOException {
        	
        	outstream.write(buffer, offset, count);
            // Only count is added, not the buffer length, matching the slice actually passed on.
            bytesWritten += count;
        }

        @Override
        public void flush() throws IOException {
            outstream.flush();
        }

        @Override
        public void close() throws IOException {
            outstream.close();
        }

        public long getWrittenLength() {
            return bytesWritten;
        }
    }

    class ProgressFileEntity extends FileEntity {
        private OutputStreamProgress outstream;

        public ProgressFileEntity(File file, String contentType) {
            super(file, contentType);
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
          this.outstream = new OutputStreamProgress(outstream);
          Thread progressThread = new Thread() {
              public void run() {
                  int i = 0;
                  while (i < 100) {
                      i = getProgress();
                      sendSharingProgress(i);
                  }
                  try {
                      Thread.sleep(100);
                  } catch (InterruptedException ex) {
                      ex.printStackTrace();
                  }

                  finish();
              }
          };
          progressThread.start();
          super.writeTo(this.outstream);
        }

        /**
         * Returns the whole percentage written so far; 512 of 2048 bytes gives (512*100)/2048 =
         * 25. Before writeTo has wrapped a stream there is nothing to count, so the result is 0.
         */
        public int getProgress() {
            if (this.outstream == null) {
                return 0;
            }
            long contentLength = getContentLength();
            if (contentLength <= 0) { // Prevent division by zero and negative values
                return 0;
            }
            long writtenLength = this.outstream.getWrittenLength();

            // Multiplying before dividing keeps whole-percent precision. Dividing first would give
            // 0 until the whole file had been written.
            return (int) ((writtenLength * 100) / contentLength);
        }
    }

    public WebdavWorker(Profile profile, List<Dictation> dictations) {
        super(profile, dictations);
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }

    @Override
    public Integer getPriority() {
        return Constants.BACKGROUND_PRIORITY;
    }

    @Override
    public void testConfiguration(Profile profile) {
        if (!(profile instanceof WebdavProfile)) {
            return;
        }
    }

    @Override
    public Map<Dictation,File> startWorker() {

    	Map<Dictation,File> resultMap = new HashMap<Dictation,File>();
    	
    	for (Dictation dictation : dictations) {
    		
    		// The cast assumes the worker was created with a WebdavProfile, as WebdavProvider
    		// does; any other profile type throws ClassCastException here.
    		WebdavProfile webdavProfile = (WebdavProfile)profile;
    		
    		// A non-empty path gets a trailing slash, so path "inbox" and name "a.wav" give
    		// "inbox/a.wav". An empty or null path uploads to the server root.
    		String pathPrefix = webdavProfile.getPath();
    		if (pathPrefix != null && pathPrefix.length() > 0) {
    		    pathPrefix = pathPrefix + "/";
    		} else {
    		    pathPrefix = "";
    		}
    		remoteFilename = pathPrefix + webdavProfile.getWaveFileName(dictation);
    		
    		File wavefile = dictation.getDictationFile(webdavProfile);
    		
    		String ext = webdavProfile.getAudioExporter().getFileExtension();
    	    // Replaces the last occurrence of the extension with xml, so with extension "wav",
    	    // "memo.wav" becomes "memo.xml". The extension is used as a regular expression, and a
    	    // name that does not contain it is returned unchanged.
    	    String companionFilename = webdavProfile.getWaveFileName(dictation).replaceFirst("(.*)" + ext, "$1xml");
    	    String companionRemoteFilename = pathPrefix + companionFilename;
    	    // A null result means no companion is sent for this dictation.
    	    File companionFile = getCompanion(dictation, wavefile, companionFilename);
    		
    	    boolean ssl = webdavProfile.getSsl();
            String host = webdavProfile.getHost();
            int port = webdavProfile.getPort();
            String user = webdavProfile.getUsername();
            String pass = webdavProfile.getPassword();
        
            // The URL is scheme, host, explicit port, then the encoded remote name. Uri.encode
            // keeps "/" so folder separators survive while other characters become escapes; "my
            // dir/a b.wav" becomes "my%20dir/a%20b.wav".
            String uri = "http" + (ssl?"s":"")+ "://" + host + ":" + port + "/" + Uri.encode(remoteFilename, "/");
            HttpPut put = new HttpPut(uri);
            // The content type is always audio/wav, whatever extension the audio exporter
            // produces.
            HttpEntity entity = new FileEntity(wavefile,"audio/wav");
            put.setEntity(entity);

            DefaultHttpClient httpclient = getNewHttpClient();
    
            // Credentials are scoped to exactly this host and port, so the client offers them only
            // when that server asks for authentication.
            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(host, port),
                    new UsernamePasswordCredentials(user,
                            pass));
            try {
                HttpResponse response = httpclient.execute(put);
                // Consuming the entity releases the connection, so the same client can issue the
                // verification GET next.
                EntityUtils.consume(response.getEntity());
                // Any 2xx code counts as success, for example 201 Created or 204 No Content.
                // Anything else, such as 401 or 404, throws with the server's reason phrase.
                if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
                    
                    // Re-reads the uploaded file from the same URL to confirm the server holds the
                    // full byte count.
                    HttpResponse fileVerification = httpclient.execute(new HttpGet(uri));
                    checkFileSize(fileVerification, wavefile.length());
                    
                    if (companionFile != null) {
                        String uriCompanion = "http" + (ssl?"s":"")+ "://" + host + ":" + port + "/" + Uri.encode(companionRemoteFilename, "/");
                        HttpPut putCompanion = new HttpPut(uriCompanion);
                        HttpEntity companionEntity = new FileEntity(companionFile,"text/xml");
                        putCompanion.setEntity(companionEntity);

                        // The companion is sent on a new client, so the credentials must be set on
                        // it again.
                        httpclient = getNewHttpClient();
                        httpclient.getCredentialsProvider().setCredentials(
                                new AuthScope(host, port),
                                new UsernamePasswordCredentials(user,
                                        pass));
                        response = httpclient.execute(putCompanion);
                        response.getEntity();
                        if (!(response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)) {
                            throw new DictamusHandleException(
                                        "Could not connect to host. Please check your settings. " + response.getStatusLine().getReasonPhrase());
                        }
                    }    
                } else {
                    throw new DictamusHandleException (
                            "Could not connect to host. Please check your settings. "+response.getStatusLine().getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so both branches wrap the
                // error in the same host-error message. DictamusHandleException is unchecked,
                // since startWorker declares no throws, so the ones thrown inside the try are not
                // caught here and pass through unchanged.
                throw new DictamusHandleException (context.getString(R.string.hosterror),e);
            } catch (IOException e) {
                throw new DictamusHandleException (context.getString(R.string.hosterror),e);
            }
            
            // Reached only when every request for this dictation succeeded.
            resultMap.put(dictation, wavefile);
    	}
        
    	return resultMap;
    }

    /**
     * Throws unless the response carries a Content-length header equal to the local size, and only
     * the first such header is compared. A missing header reports "none" as the remote size,
     * giving a message like "Filesize mismatch! none 48000".
     */
    protected void checkFileSize(HttpResponse fileVerification, long filesize) {
        Header[] headers = fileVerification.getHeaders("Content-length");
        if (headers.length==0 || Long.parseLong(headers[0].getValue()) != filesize) {
            String remoteSize = headers.length == 0 ? "none" : headers[0].getValue();
            throw new DictamusHandleException (context.getString(R.string.uploaderror),"Filesize mismatch! "+remoteSize+" "+filesize);
        }
        
    }

    /**
     * With the untrusted flag on, builds an HTTP/1.1, UTF-8 client whose registry handles http
     * through plain sockets and https through MySSLSocketFactory. Otherwise it returns a default
     * client, and it also does so if building throws. The registered 80 and 443 apply only when a
     * URL omits its port, and startWorker always includes one.
     */
    public DefaultHttpClient getNewHttpClient() {
        try {
        	if (((WebdavProfile)profile).getSSLUntrusted()) {
	            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	            // A key store must be loaded before use; null input yields an empty one.
	            trustStore.load(null, null);
	
	            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
	            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	
	            HttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	
	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));
	
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	
	            return new DefaultHttpClient(ccm, params);
        	} else {
            	return new DefaultHttpClient();
        	}
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}


	@Override
    public void cancelTest() {
    }

    @Override
    public void finish() {
    }

    public boolean isSuccess() {
        return true;
    }

    @Override
    public void cancelSharing() {
    }
}
