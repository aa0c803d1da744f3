package tk.zalledex.ftpclient;

/**
 * Uploads a file, then downloads it back through the default paths.
 * Arguments: server port user password local-file remote-path download-path
 */
public class Example {
	public static void main(String[] args) {
		FtpClient client = new FtpClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		client.uploadFile(args[4], args[5]);
		client.setLocalPath(args[6]);
		client.setRemotePath(args[5]);
		client.downloadFile();
	}
}
