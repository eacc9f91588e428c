/*
 * Uploads each dictation's audio file, and its companion XML file when one exists, to an FTP or
 * FTPS server described by an FTPProfile. For each dictation, startWorker connects, logs in and
 * configures the shared ftp client. It then starts an UploadThread and polls until the thread
 * reports finished or dies. The thread streams the audio into a temporary remote file, appending
 * to that file if it already exists, uploads the companion, and calls finish, which renames the
 * temporary file to its final name. The fields ftp, tempUploadFileName, remoteFilename,
 * waveFileName, cancel and finished are shared between these threads and are set again for each
 * dictation.
 */
package com.zenveno.dictation.sharing.ftp;

import android.preference.PreferenceManager;
import android.util.Log;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;
import com.zenveno.dictation.sharing.common.EasyX509TrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPWorker extends SharingWorker {

	/**
	 * Replaced with a new FTPClient or FTPSClient on each loop pass, and used by both the upload
	 * thread and the rename thread.
	 */
	protected FTPClient ftp;
	
	private UploadThread uploadThread;
	
	/**
	 * Set to true only in the finally block of finish; startWorker clears it before each upload
	 * and polls it.
	 */
	protected boolean finished; 
	
	String waveFileName;
	
	/**
	 * Built from the dictation's UUID, so a later attempt for the same dictation finds this file
	 * and resumes it.
	 */
	String tempUploadFileName;
	
	String remoteFilename;

	private String directory;
	
	/**
	 * Set by cancelSharing; finish checks it so that a cancelled upload is never renamed.
	 */
	boolean cancel;

	boolean uploadstarted;
	
	public FTPWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}

	/**
	 * Handles the dictations one after another on the calling thread. Any error throws and skips
	 * the remaining dictations.
	 */
	@Override
	public Map<Dictation, File> startWorker() {
		Map<Dictation, File> wavfiles = new HashMap<Dictation, File>();
		
		for(Dictation dictation : dictations) {
		
			try {
				FTPProfile ftpprofile = (FTPProfile)profile;
		
				File wavfile;
				wavfile = dictation.getDictationFile(profile);
						
				this.sendSharingProgress(0);
				
				// Examples: path "inbox" becomes "inbox/", "inbox/" is kept as it is, and a null
				// or empty path leaves directory empty, so names are relative to the login
				// directory.
				directory = "";
				if (ftpprofile.getPath() != null && ftpprofile.getPath().length() > 0) {
					directory = ftpprofile.getPath();
					// Ensure trailing slash
					if(!ftpprofile.getPath().endsWith("/")) {
						directory += "/";
					}
				}
				
				// Upload to temporary file during upload
				tempUploadFileName = directory + dictation.getUuid().toString() + profile.getAudioExporter().getFileExtension() + "-incomplete.tmp";
				// Rename after completion
				remoteFilename = directory + profile.getWaveFileName(dictation);
				
				// Companion file
	    	    File xmlfile = this.getCompanion(dictation, wavfile, profile.getWaveFileName(dictation).replaceFirst("(.*)" + profile.getAudioExporter().getFileExtension(), "$1xml"));
	    	    
					
				uploadThread = new UploadThread(wavfile,xmlfile);
				
				String server = ftpprofile.getHost();
				int port = ftpprofile.getPort();
				String user = ftpprofile.getUsername();
				String pass = ftpprofile.getPassword();
				
				// Certificate checking is turned off only when the profile disables verification
				// and the application preference for enforcing secure connections is false, which
				// defaults to true; otherwise the default trust manager is installed.
				if(ftpprofile.getSSL()) {
					ftp = new FTPSClient(ftpprofile.isImplicitSsl());
					if(!ftpprofile.getSSLVerify() && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.zenveno.dictation.application_" + PreferenceKeys.ENFORESECURECONNECTIONS, true)) {
						try {
							//disable certificate verification
							((FTPSClient)ftp).setTrustManager(new EasyX509TrustManager(null));
						} catch (NoSuchAlgorithmException e) {
						} catch (KeyStoreException e) {
						}
					} else {
						// verify the certificate chain (the FTPS client on its own checks only the dates)
						try {
							((FTPSClient)ftp).setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
						} catch (GeneralSecurityException e) {
							throw new DictamusHandleException(e.getMessage(), e);
						}
					}
				} else {
					ftp = new FTPClient();
				}
				try {
					ftp.connect(server, port);
				} catch (IOException e) {
					throw new DictamusHandleException("Unable to connect. Please check your configuration", e, false);
				}
				
				// After connect, this holds the server's greeting; anything other than a 2xx code
				// aborts.
				int reply = ftp.getReplyCode();
				String replyString = ftp.getReplyString();
				
				
				if (!FTPReply.isPositiveCompletion(reply)) {
					throw new DictamusHandleException("Unable to connect. "+replyString,false);
				}
				// During transfers the client sends a NOOP on the control connection every 2
				// seconds and waits up to 1500 ms for each reply, so the control connection stays
				// active through long uploads.
				ftp.setControlKeepAliveTimeout(2);
				ftp.setKeepAlive(true);
				ftp.setControlKeepAliveReplyTimeout(1500);
				
				// An empty username skips login, so the check below then sees the greeting reply
				// again.
				if(user.length() > 0) {
					ftp.login(user, pass);
				}
				reply = ftp.getReplyCode();
				replyString = ftp.getReplyString();
				
				if (!FTPReply.isPositiveCompletion(reply)) {
					throw new DictamusHandleException("Unable to login. "+replyString,false);
				}
				
				// PBSZ 0 followed by PROT P asks for an encrypted data channel; an SSLException
				// from PROT is tolerated only in implicit mode.
				if(ftpprofile.getSSL()) {
					((FTPSClient)ftp).execPBSZ(0);
					try {
						((FTPSClient)ftp).execPROT("P");
					} catch (SSLException e) {
						if(!ftpprofile.isImplicitSsl()) {
							throw new DictamusHandleException("Cannot establish secure data connection.",e);
						}
					}
				}
				// Checks the reply to whichever command ran last: login, PBSZ or PROT.
				reply = ftp.getReplyCode();
				replyString = ftp.getReplyString();

				if (!FTPReply.isPositiveCompletion(reply)) {
					throw new DictamusHandleException(replyString);
				}
				
				// The upload thread reopens the local file through this path.
				waveFileName = wavfile.getAbsolutePath();

				// Passive mode makes the client open the data connection, and binary type sends
				// the audio bytes unchanged.
				ftp.enterLocalPassiveMode();
				ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
				
				// Wait for this dictation's own upload
				finished = false;
				// An exception that escapes the thread goes to keepFailure; failure is checked
				// after the join below.
				uploadThread.setUncaughtExceptionHandler(keepFailure);
				uploadThread.start();
				
				// Check until the end to allow cancel; a cancelled or failed upload ends without finish
				while(!finished && uploadThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				// The join ensures the thread, including the rename it runs inside finish, is over
				// before failure is read and before the next dictation reuses the shared fields.
				try {
					uploadThread.join();
				} catch (InterruptedException e) {
				}
				if (failure != null) {
					throw failure;
				}
				
				// A cancelled upload that threw nothing also reaches this line.
				wavfiles.put(dictation, wavfile);
			} catch (IOException ioe) {
				throw new DictamusHandleException(ioe.getMessage(), ioe);
			}
		
		} // foreach
		
		return wavfiles;
	}

	/**
	 * A separate thread tells the upload thread to stop, so the caller returns at once; the read
	 * loop then exits after its current block.
	 */
	@Override
	public void cancelSharing() {
		this.cancel = true;
		Thread t  = new Thread() {

			@Override
			public void run() {
				if (uploadThread != null) {
					uploadThread.cancel();
				}
			}
			
		};
		t.start();
	}

	/**
	 * Reads the outer remoteFilename, tempUploadFileName and waveFileName, so these must be set
	 * before start.
	 */
	private class UploadThread extends Thread {

		/**
		 * Separate from the outer cancel field; only cancel() sets it.
		 */
		private boolean cancel = false;
		
		private final File waveFile;

		private final File companionFile;
		
		public UploadThread(File wavfile, File xmlfile) {
			super();
			this.waveFile = wavfile;
			this.companionFile = xmlfile;
		}

		public void cancel() {
			this.cancel = true;
		}

		@Override
		public void run() {

			Log.v("FTP", "STARTING Upload");
			OutputStream output = null;
			FileInputStream fis = null;
			// Only a completed upload is renamed to its final name
			boolean uploaded = false;
			try {
				// Check if file already exists!
				if(ftp.listFiles(remoteFilename).length > 0) {
					// remove file (no renaming was performed)
					ftp.deleteFile(remoteFilename);
					handleReply(ftp.getReplyCode());
				}
				FTPFile[] temporaryFiles = ftp.listFiles(tempUploadFileName);
				
				
				// If the temporary file exists, continue the previous upload
				long size = 0l;
				boolean continueUpload = false;
				if(temporaryFiles.length > 0) {
					size = temporaryFiles[0].getSize();
					continueUpload = true;
				}
				
				output = getOutputStream(continueUpload);
				
				long total = waveFile.length();
				
				fis = new FileInputStream(FTPWorker.this.waveFileName);
				fis.skip(size);
				
				// storeFileStream and appendFileStream return null when the server refuses the
				// data transfer.
				if(output==null)
				{ 
					throw new DictamusHandleException("Error opening connection." , ftp.getStatus() + "\n" + ftp.getReplyString());
				}
				// Block size in bytes
				int blockSize = 64000;
				// Bytes read in this block
				int bytesRead = 0;		
				
				long uploadedBytes = size;
				// Upload the file..go till feof
				while (bytesRead > -1 && !cancel) {
					byte[] buffer;
					buffer = new byte[blockSize];
					bytesRead = fis.read(buffer);

					if (bytesRead >= 0) {
						uploadedBytes += bytesRead;
						output.write(buffer, 0, bytesRead);
						// New progress
						double progress = (uploadedBytes*100) / total;
						sendSharingProgress((int)Math.round(progress));
					}
					else {
						sendSharingProgress(100);
					}
				}
				
				// The data stream must be closed before completePendingCommand, which reads the
				// server's final reply for the transfer.
				output.flush();
				output.close();
				fis.close();
				
				if (ftp.completePendingCommand()) {
				} else {
					handleReply(ftp.getReplyCode());
					ftp.logout();
					ftp.disconnect();
					System.err.println("File transfer failed.");
				}
				// Both streams are already closed
				output = null;
				fis = null;

				Log.v("FTP", "FINISHED");

				// Upload Companion File
				if(companionFile!=null && !cancel) {
					String filename = null;
					// For extension "wav", "inbox/a.wav" becomes "inbox/a.xml"; the greedy group
					// makes only the last match change.
					filename = remoteFilename.replaceFirst("(.*)\\."+profile.getAudioExporter().getFileExtension(), "$1.xml");
					if(ftp.listFiles(filename).length > 0) {
						// remove file (no renaming was performed)
						if(!ftp.deleteFile(filename)) {
							handleReply(ftp.getReplyCode());
						}
					}
					FileInputStream companionInput = new FileInputStream(companionFile);

					OutputStream xmlOutput = ftp.storeFileStream(filename);

					int xmlBytesRead = 0;
					while(xmlBytesRead > -1 && !cancel) {
						byte[] buffer;
						buffer = new byte[blockSize];
						xmlBytesRead = companionInput.read(buffer);
						if (xmlBytesRead > 0) {
							xmlOutput.write(buffer, 0, xmlBytesRead);
						}
					}

					companionInput.close();
					xmlOutput.close();

					if (ftp.completePendingCommand()) {

					} else {
						ftp.logout();
						ftp.disconnect();
						System.err.println("File transfer failed.");
					}
				}
				// Reached only when both transfers ran without an exception, so an error prevents
				// the call to finish.
				uploaded = true;
			} catch (FileNotFoundException fileNotFoundException) {
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				fileNotFoundException.printStackTrace(pw);
				pw.flush();
				String errorstr = errors.toString();
				// The full stack trace becomes the message; because the exception is thrown from
				// run, it goes to the thread's uncaught exception handler.
				throw new DictamusHandleException(errorstr);
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				e.printStackTrace(pw);
				pw.flush();
				String errorstr = errors.toString();
				throw new DictamusHandleException(errorstr);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					StringWriter errors = new StringWriter();
					PrintWriter pw = new PrintWriter(errors);
					e.printStackTrace(pw);
					pw.flush();
					String errorstr = errors.toString();
					throw new DictamusHandleException(errorstr);
				}
				// Without finish, finished stays false, and startWorker waits until this thread
				// dies.
				if(!cancel && uploaded) {
					finish();
				}
				Log.v("FTP", "FINISHED Upload");
			}
		}

		/**
		 * APPE resumes an existing temporary file and STOR starts a new one; both write to
		 * tempUploadFileName.
		 */
		private OutputStream getOutputStream(boolean continueUpload) throws IOException {
			OutputStream output;
			if(continueUpload)
			{
				// Continue upload existing temporary file
				output = ftp.appendFileStream(tempUploadFileName);
			}
			else
			{
				// Start with new temporary file
				output = ftp.storeFileStream(tempUploadFileName);
			}
			return output;
		}

	}

	@Override
	public void testConfiguration(Profile profile) {
	}

	@Override
	public void cancelTest() {
	}

	/**
	 * When upload is finished send a command to move the temporary file to the expected name
	 */
	@Override
	public void finish() {
		
		// The rename runs on its own thread, which is joined at once, so an exception from it
		// reaches keepFailure in the same way as one from the upload thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// RNFR must come before RNTO; a 4xx or 5xx reply to either of them throws
					// through handleReply.
					if (!cancel) {
						int reply = ftp.rnfr(tempUploadFileName);
						handleReply(reply);

						reply = ftp.rnto(remoteFilename);
						handleReply(reply);
						
						ftp.logout();
						ftp.disconnect();
					}
				} catch (IOException e) {
					throw new DictamusHandleException(context.getString(R.string.sharingfailed) + ftp.getReplyString());
				} finally {
					// Set even after a failure or cancel so that the polling loop in startWorker
					// stops.
					finished = true;
				}
			}

		};
		t.setUncaughtExceptionHandler(keepFailure);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new DictamusHandleException(context.getString(R.string.sharingfailed) + ftp.getReplyString());
		}
	}

	/**
	 * Any 4xx or 5xx reply becomes a DictamusHandleException carrying the code and text of the
	 * client's last reply; 1xx, 2xx and 3xx replies pass.
	 */
	private void handleReply(int reply) throws IOException {
		if (FTPReply.isNegativePermanent(reply) || FTPReply.isNegativeTransient(reply)) {
			throw new DictamusHandleException(context.getString(R.string.sharingfailed) + " " + ftp.getReplyCode() + ": " + ftp.getReplyString());
		}
	}

	@Override
	public Integer getPriority() {
		return Constants.BACKGROUND_PRIORITY;
	}

	@Override
	public boolean needsNetwork() {
		return true;
	}

}
