/*
 * Moves single files between a local path and a remote path by extending the Apache Commons Net
 * FTP client with binary, stream-mode transfers. The four-argument constructor connects and logs
 * in at once, and each transfer first calls connect(), which logs in again only when the control
 * connection is down. Paths can be passed directly or stored beforehand through the setters for
 * the no-argument transfer methods. Transfers copy 4096-byte chunks, print progress, and end with
 * completePendingCommand. Caught failures print a stack trace and are not passed to the caller.
 */
package tk.zalledex.ftpclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpClient extends FTPClient{
	
	private String remotePath;
	private String localPath;
	
	private String server;
	private int port;
	private String user;
	private String pass;
	
	public FtpClient(String server, int port, String user, String pass) {
		this.server = server;
		this.port = port;
		this.user = user;
		this.pass = pass;	
		try {
			super.connect(this.server, this.port);
			super.login(this.user, this.pass);
			super.setFileType(FTP.BINARY_FILE_TYPE);
			super.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			super.setControlKeepAliveTimeout(10);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reuses an open session and otherwise reconnects with the stored credentials, so a transfer
	 * made after downloadFile has disconnected still works.
	 */
	public void connect() {
		if(super.isConnected()){
			return;
		}
		try {
			super.connect(this.server, this.port);
			super.login(this.user, this.pass);
			super.setFileType(FTP.BINARY_FILE_TYPE);
			super.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			super.setControlKeepAliveTimeout(10);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public FtpClient() {
	}
	public void setRemotePath(String path) {
		this.remotePath = path;
	}
	public void setLocalPath(String path) {
		this.localPath = path;
	}
	/**
	 * Relies on setLocalPath and setRemotePath having been called first.
	 */
	public void uploadFile() {
		this.uploadFile(this.localPath, this.remotePath);
	}
	public void uploadFile(String localPath, String remotePath) {
		this.connect();
		try (FileInputStream inputStream = new FileInputStream(localPath)) {
			File localFile = new File(localPath);
			System.out.println("Start uploading file " + localFile.getAbsolutePath());
            // A null stream means the server refused the store command, and its reply text becomes
            // the exception message.
            OutputStream outputStream = super.storeFileStream(remotePath);
            if (outputStream == null) {
                throw new IOException(super.getReplyString());
            }
            byte[] bytesIn = new byte[4096];
            int read = 0;
            long length = localFile.length();
            long uploaded = 0;
            while ((read = inputStream.read(bytesIn)) != -1) {
                outputStream.write(bytesIn, 0, read);
                outputStream.flush();
                
                uploaded += read;
                			
				// Multiplying before the integer division keeps small fractions, so 1 of 3 bytes
				// shows 33% rather than 0%.
				System.out.print("\ruploaded: " + uploaded + "/" + length + " | " + (uploaded * 100)/ length + "%");
            }
            // The data stream must be closed before completePendingCommand, which reads the
            // server's final reply for the transfer.
            outputStream.close();
            if (!super.completePendingCommand()) {
                throw new IOException(super.getReplyString());
            }
            System.out.println("");
            System.out.println("File " + localFile.getAbsolutePath() + " has been uploaded successfully.");
    
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void downloadFile() {
		this.downloadFile(this.localPath, this.remotePath);
	}
	public void downloadFile(String localPath, String remotePath) {
		this.connect();
        try {
			File localFile = new File(localPath);
			System.out.println("Start downloading file " + localFile.getAbsolutePath()); 
            InputStream inputStream = super.retrieveFileStream(remotePath);
            if (inputStream == null) {
                throw new IOException(super.getReplyString());
            }
	        // FileOutputStream replaces any existing file at the local path.
	        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
            byte[] bytesArray = new byte[4096];
            int bytesRead = -1;
            long downloaded = 0;
            
            while ((bytesRead = inputStream.read(bytesArray)) != -1) {
                outputStream.write(bytesArray, 0, bytesRead);
                downloaded += bytesRead;
                System.out.print("\rdownloaded: " + downloaded);              
            }
            System.out.println("");
            outputStream.close();
            inputStream.close();
 
            // Both streams are closed above first for the same reason as in uploadFile, and a
            // false result prints no message.
            boolean success = super.completePendingCommand();
            if (success) {
                System.out.println("File " + localFile.getAbsolutePath() + " has been downloaded successfully.");
            }
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Logs out and disconnects after every download attempt, whether or not it succeeded.
			try {
	            if (super.isConnected()) {
	            	super.logout();
	            	super.disconnect();
	            }
			} catch(IOException e) {
				e.printStackTrace();
			}
		}		
	}

}
