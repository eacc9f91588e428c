package com.zenveno.dictation.sharing.dropboxv2;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.zenveno.dictation.Constants;
import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the dictations one at a time. Each upload runs on its own thread while the calling
 * thread waits for it to end.
 */
public class DropboxWorkerV2 extends SharingWorker {

    private boolean cancelled;
    private boolean finished;

    private String userKey;
    private String userSecret;

    DropboxProfileV2 dropboxProfile;

    private DbxClientV2 client;

    // Larger chunk sizes result in fewer network requests, but if an error occurs,
    // that chunk has to be redone.
    private final static long CHUNKED_UPLOAD_CHUNK_SIZE = 2L << 20;
    /**
     * The chunk size above is 2L << 20 = 2,097,152 bytes. Each file gets at most five attempts.
     */
    private final static int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    public DropboxWorkerV2(Profile profile, List<Dictation> dictations) {
        super(profile, dictations);
    }

    public Map<Dictation, File> startWorker() {
        Map<Dictation, File> errorDictations = new HashMap<Dictation, File>();
        for (Dictation dictation : dictations) {
            dropboxProfile = (DropboxProfileV2) profile;
            String accessToken = dropboxProfile.getOAuth2Token();
            // A profile without a token stops the whole batch with a user-facing message before
            // anything is uploaded.
            if (accessToken.isEmpty()) {
                throw new DictamusHandleException(context.getString(R.string.dropboxfirstauth));
            }
            // The client is built on the first call and again for another token, so later
            // dictations of the same profile reuse the same client.
            DropboxClientFactory.init(accessToken);

            client = DropboxClientFactory.getClient();

            // Reset before starting the thread. The thread sets it in a finally block, so the wait
            // below ends whether the upload succeeds or throws.
            finished = false;
            UploadThread thread = new UploadThread(dictation);
            thread.setUncaughtExceptionHandler(keepFailure);
            thread.start();

            // Polls every 100 ms. An interrupt does not end the wait.
            while (!finished) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // Not relevant
                }
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Not relevant
            }
            if (failure != null) {
                throw failure;
            }

            sendSharingProgress(100);
        }

        return errorDictations;
    }

    public void testConfiguration(Profile profile) {
    }

    public boolean needsNetwork() {
        return true;
    }

    public void finish() {
    }

    private class UploadThread extends Thread {

        private long uploadedBytes = 0;

        Dictation dictation;

        public UploadThread(Dictation dictation) {
            super();
            this.dictation = dictation;
        }

        /**
         * Builds an absolute Dropbox path. For example, path "dict" gives "/dict/" plus the wave
         * file name, "/dict/" is kept as is, and an empty path gives "/" plus the name.
         */
        private String getRemotePath() {
            // Dropbox expects paths to start with /, but that might not be the case
            String remotePath = "";
            if (!dropboxProfile.getPath().startsWith("/")) {
                remotePath += "/";
            }

            if (dropboxProfile.getPath() != null && dropboxProfile.getPath().length() > 0) {
                remotePath += dropboxProfile.getPath();
            }
            // Separate the configured directory from the file name
            if (!dropboxProfile.getPath().endsWith("/") && dropboxProfile.getPath().length() > 0) {
                remotePath += "/";
            }
            remotePath += profile.getWaveFileName(dictation);
            return remotePath;
        }

        /**
         * sessionId and offset persist across attempts, so a retry continues the same upload
         * session from the offset the server last confirmed instead of starting over.
         */
        private void chunkedUploadFile(DbxClientV2 dbxClient, File localFile, String remotePath)
                throws DbxException, IOException {
            long size = localFile.length();

            DbxException thrown = null;

            // Chunked uploads have 3 phases, each of which can accept uploaded bytes:
            //
            //    (1)  Start: initiate the upload and get an upload session ID
            //    (2) Append: add more data to the upload session.
            //     *  (2a) Retry: if append fails, you should retry it.
            //    (3) Finish: commit the upload and close the session
            //
            // We keep track of the offset and the session id variables.
            long offset = 0;
            String sessionId = null;

            for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; i++) {
                if (i > 0) {
                    System.out.printf("Retrying chunked upload (%d / %d attempts)\n", i + 1,
                            CHUNKED_UPLOAD_MAX_ATTEMPTS);
                }

                // The stream is reopened on every attempt and skipped to offset, so reading
                // resumes at the position the session expects.
                try (InputStream in = new FileInputStream(localFile) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        uploadedBytes += b.length;
                        int percent = Long.valueOf(uploadedBytes * 100 / size).intValue();
                        sendSharingProgress(percent);
                        return super.read(b, off, len);
                    }
                }) {

                    in.skip(offset);

                    // (1) Start
                    if (sessionId == null) {
                        // The session is started only on the first pass; retries reuse its id.
                        sessionId = dbxClient.files().uploadSessionStart()
                                             .uploadAndFinish(in,
                                                     CHUNKED_UPLOAD_CHUNK_SIZE).getSessionId();
                        // The start request already carried the first chunk, or the whole file.
                        offset = Math.min(size, CHUNKED_UPLOAD_CHUNK_SIZE);
                    }

                    // Whole chunks are appended while more than one chunk remains. The rest, at
                    // most one chunk, goes with the finish request. Cancelling stops appending but
                    // still sends the finish request.
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, offset);

                    // (2) Append
                    while (size - offset > CHUNKED_UPLOAD_CHUNK_SIZE && !cancelled) {
                        dbxClient.files().uploadSessionAppendV2(cursor)
                                 .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
                        offset += CHUNKED_UPLOAD_CHUNK_SIZE;
                        cursor = new UploadSessionCursor(sessionId, offset);
                    }

                    // (3) Finish
                    long remaining = size - offset;

                    // ADD mode never overwrites an existing file at remotePath. The
                    // client-modified time is taken from the local file.
                    CommitInfo commitInfo = CommitInfo.newBuilder(remotePath)
                                                      .withMode(WriteMode.ADD)
                                                      .withClientModified(new Date(localFile.lastModified()))
                                                      .build();
                    FileMetadata metadata = dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                                                     .uploadAndFinish(in, remaining);

                    System.out.println(metadata.toStringMultiline());
                    return;
                } catch (RetryException ex) {
                    thrown = ex;
                    // Wait as long as the server asks before retrying.
                    try {
                        sleep(ex.getBackoffMillis());
                    } catch (InterruptedException e) {
                        // Not relevant
                    }
                    continue;
                } catch (NetworkIOException ex) {
                    thrown = ex;
                    // network issue with Dropbox (maybe a timeout) try again
                    continue;
                } catch (UploadSessionLookupErrorException ex) {
                    thrown = ex;
                    // On an offset mismatch the server's offset is adopted and the loop retries,
                    // which uses up one of the attempts.
                    if (ex.errorValue.isIncorrectOffset()) {
                        // server offset into the stream doesn't match our offset. Seek to
                        // the expected offset according to the server and try again.
                        offset = ex.errorValue
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // Some other error occurred, give up.
                        System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                        throw ex;
                    }
                } catch (UploadSessionFinishErrorException ex) {
                    thrown = ex;
                    // Same offset recovery as above, for a mismatch reported by the finish
                    // request.
                    if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue()
                                                                       .isIncorrectOffset()) {
                        offset = ex.errorValue
                                .getLookupFailedValue()
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // some other error occurred, give up.
                        System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                        throw ex;
                    }
                } catch (DbxException ex) {
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    throw ex;
                } catch (IOException ex) {
                    System.err.println("Error reading from file \"" + localFile + "\": " + ex.getMessage());
                    throw ex;
                }
            }

            // if we made it here, then we must have run out of attempts
            System.err.println("Maxed out upload attempts to Dropbox. Most recent error: " + thrown.getMessage());
            throw thrown;
        }

        /**
         * Any failure is converted by handleException on this upload thread, and startWorker
         * rethrows it. finished is set in finally so that startWorker stops waiting.
         */
        public void run() {

            try {
                File file = dictation.getDictationFile(profile);
                String remotePath = getRemotePath();

                chunkedUploadFile(client, file, remotePath);

            } catch (Exception e) {
                handleException(e);
            } finally {
                finished = true;
            }
        }

    }

    /**
     * Always throws. It classifies the failure by searching the printed stack trace, so causes
     * wrapped inside other exceptions match too. Checks run in order, and an unknown host wins
     * over quota. The quota check ignores case.
     */
    private void handleException(Exception e) throws DictamusHandleException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(bout, true);
        e.printStackTrace(printStream);
        String trace = bout.toString();

        if (trace.contains("java.net.UnknownHostException")) {
            throw new DictamusHandleException("Could not resolve hostname." + " Please check your network connection or try again later", false);
        } else if (trace.toLowerCase().contains("quota")) {
            throw new DictamusHandleException("You have exceeded your Dropbox quota. Delete files or buy more" + " storage.", false);
        } else if (trace.contains("org.apache.http.conn.ConnectTimeoutException") || trace.contains("java.net.SocketTimeoutException")) {
            throw new DictamusHandleException("Connection timeout. Please check your network connection or try again" + " later", false);
        } else {
            throw new DictamusHandleException("Problem during upload. Please try again later. [" + e.getMessage() + "]", e);
        }
    }

    public boolean isSuccess() {
        return false;
    }

    @Override
    public Integer getPriority() {
        return Constants.BACKGROUND_PRIORITY;
    }

    @Override
    public void cancelSharing() {
        // Read only by the append loop. A start or finish request already in progress is not
        // interrupted.
        cancelled = true;
    }

    @Override
    public void cancelTest() {
    }

}
