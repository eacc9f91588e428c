/*
 * Uploads each dictation's audio file to an SFTP server over a new JSch session, using host, port,
 * credentials and path from the SFTPProfile. The audio goes up under a temporary name and is
 * resumed if a leftover exists. It is renamed to its final name and then followed by an optional
 * XML companion. The inner monitor passes byte counts to sendSharingProgress, and cancelSharing
 * sets a flag that the monitor checks on every chunk. Any connection, SFTP or local file error is
 * wrapped in DictamusHandleException and ends the whole loop.
 */
package com.zenveno.dictation.sharing.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SFTPWorker extends SharingWorker{

	boolean uploadstarted;
	/**
	 * Only ever set to true, by cancelSharing, so a cancel also skips the rename and companion of
	 * every dictation still left in the loop.
	 */
	boolean cancelled;
	boolean finished;
	String waveFileName;
	/**
	 * Both names are rebuilt for each dictation in startWorker.
	 */
	String remoteFilename;
	String tempUploadFileName;

	public SFTPWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}
	
	
	/**
	 * Returning false from count makes JSch abort the running put, which is how a cancel stops a
	 * transfer mid-file.
	 */
	class MyProgressMonitor implements SftpProgressMonitor {

		long filelength;
		long transferred = 0;
		public MyProgressMonitor(long filelength){
			this.filelength=filelength;
		}
		@Override
		public void init(int op, String src, String dest, long max) {}

		@Override
		public boolean count(long count) {
			transferred+=count;
			// The division is on longs, so the result is truncated before rounding: 700 of 2048
			// bytes gives 70000/2048 = 34.
			double percentage = transferred*100/filelength;
			sendSharingProgress((int) Math.round(percentage));
			return !cancelled;
			
		}

		@Override
		public void end() {
			// JSch calls end when the put finishes, so 100 is reported whether or not the transfer
			// was cancelled.
			sendSharingProgress(100);
		}  
	}
	
	@Override
	public Map<Dictation, File> startWorker() {
		Map<Dictation, File> results = new HashMap<Dictation, File>();
		for(Dictation dictation:dictations){
		
			// The cast needs an SFTPProfile, which both DictateMeProfile and IVanoProfile are.
			SFTPProfile profile = (SFTPProfile) this.profile;
			File mediaFile= dictation.getDictationFile(this.profile);
			sendSharingProgress(0);
			String path="";
			//prepare the file names on the remote server:
			//the file is uploaded as "uuid + formatextension + -incomplete.tmp" first
			//and renamed to the "waveFileName" once the upload is complete
			if(profile.getPath()!=null && profile.getPath().length()>0){
				path=profile.getPath();
				// A path "inbox" becomes "inbox/", so the file names below can be appended
				// directly.
				if(!path.endsWith("/")) path+="/";
			}
			// The temporary name depends only on the uuid and format, so a later share of the same
			// dictation finds an interrupted upload and resumes it.
			tempUploadFileName = path+dictation.getUuid().toString()+profile.getAudioExporter().getFileExtension()+"-incomplete.tmp";
			remoteFilename= path+this.profile.getWaveFileName(dictation);

		
			// The greedy group drops the last occurrence of the extension: "abc.wav" becomes
			// "abc.xml". Any null result is checked before the companion upload.
			File cachedCompanion = getCompanion(dictation, mediaFile, this.profile.getWaveFileName(dictation).replaceFirst("(.*)" + this.profile.getAudioExporter().getFileExtension(), "$1xml"));
	
		
			JSch jsch = new JSch();
			String host=profile.getHost();
			int port=profile.getPort();
			String username=profile.getUsername();
			String password = profile.getPassword();
			try {
				Session session = jsch.getSession(username, host, port);
				session.setPassword(password);
				session.setConfig("StrictHostKeyChecking", "no");
				session.setConfig("server_host_key", session.getConfig("server_host_key")+",ssh-rsa,ssh-dss");
				session.setConfig("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms")+",ssh-rsa,ssh-dss");
				// Only these two methods are offered; the password set above is the credential
				// they rely on.
				session.setConfig("PreferredAuthentications","keyboard-interactive,password");

				Channel channel;
				try {
					session.connect();
					channel = session.openChannel("sftp");
					channel.connect();
				} catch (JSchException e) {
					// Every failure here, authentication included, is reported with this one
					// message.
					throw new DictamusHandleException("Unable to connect to sftp server. Please check your configuration", false);
				}
				ChannelSftp sftpChannel = (ChannelSftp) channel;
				MyProgressMonitor monitor = new MyProgressMonitor(mediaFile.length());

				//remove an already existing file with the final name on the server
				try{
					@SuppressWarnings("unchecked")
					Vector<ChannelSftp.LsEntry> existing = sftpChannel.ls(remoteFilename);
					// The existing file is removed first because an SFTP rename generally does not
					// replace an existing target, and the later rename would fail.
					if (existing.size() == 1) sftpChannel.rm(remoteFilename);
				} catch (SftpException e) {
					if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)  //only ignore it if: nothing like that was found on the server
						throw new DictamusHandleException("Error during sftp upload. Please check your configuration.",e);
				}
			
			
				//resume in case there is a leftover of an interrupted upload,
				//otherwise upload from scratch
				int uploadMode=ChannelSftp.OVERWRITE;
				try{
					sftpChannel.ls(tempUploadFileName);
					// In RESUME mode JSch skips as many local bytes as the remote temporary file
					// already holds.
					uploadMode=ChannelSftp.RESUME;
				} catch (SftpException e) {
					if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)  //only ignore it if: nothing like that was found on the server
						throw new DictamusHandleException("Error during sftp upload. Please check your configuration.",e);
				}
				
				//transfer the file under the temporary name, then rename it to the final name
				//unless the share was cancelled during the transfer
				sftpChannel.put (new FileInputStream(mediaFile), tempUploadFileName,monitor, uploadMode);
				if(!cancelled) sftpChannel.rename(tempUploadFileName, remoteFilename);
				if(cachedCompanion!=null && !cancelled){
					// With the escaped dot, "inbox/abc.wav" becomes "inbox/abc.xml".
					String xmlimportfilename = remoteFilename.replaceFirst("(.*)\\."+this.profile.getAudioExporter().getFileExtension(),"$1.xml");
				
					// The companion is sent directly under its final name, with no temporary name
					// or resume.
					sftpChannel.put(new FileInputStream(cachedCompanion), xmlimportfilename, ChannelSftp.OVERWRITE);
				}
				if(sftpChannel!=null)sftpChannel.disconnect();
				if(channel!=null)channel.disconnect();
				if(session!=null)session.disconnect();
				finish();
				// The map holds the local file, not the remote name.
				results.put(dictation, mediaFile);
			} catch (JSchException e) {
				// A throw here discards every entry already put in results.
				throw new DictamusHandleException("Error during sftp upload: "+e.getMessage()+"\nPlease check your configuration.", e);
			} catch (FileNotFoundException e) {
				throw new DictamusHandleException("Could not find local file.", e);
			} catch (SftpException e) {
				throw new DictamusHandleException("Error during sftp upload. "+e.getMessage()+"\nPlease check your configuration.", e);
			}
		}
		return results;
	
	}

	@Override
	public void cancelSharing() {
		this.cancelled=true;
	}

	@Override
	public void cancelTest() {
		
	}

	@Override
	public boolean needsNetwork() {
		return true;
	}

	@Override
	public void finish() {
		finished=true;
	}

	@Override
	public void testConfiguration(Profile profile) {
		if(profile instanceof SFTPProfile){
		}
		
	}

	@Override
	public Integer getPriority() {
		return Constants.BACKGROUND_PRIORITY;
	}

}
