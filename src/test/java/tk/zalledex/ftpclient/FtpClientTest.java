/*
 * Tests the FTP client against an embedded Apache FtpServer that each test starts on a free
 * loopback port. The server has two accounts sharing one temporary home folder: "user", which can
 * write, and "reader", which has no authorities. Every test builds its own client and moves files
 * between the local and home temporary folders. It then compares the bytes on disk directly, with
 * no help from the client. Setup writes a 10007-byte test file, and teardown stops the server.
 */
package tk.zalledex.ftpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpClientTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private byte[] data;
	private File file;

	@Before
	public void startServer() throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the listener bind any free port, so the real port is read back only after
		// the server has started.
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(home.getRoot().getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		// With no WritePermission, this account's STOR is refused with a 550 reply, which the
		// refusal test relies on.
		BaseUser reader = new BaseUser();
		reader.setName("reader");
		reader.setPassword("pass");
		reader.setHomeDirectory(home.getRoot().getAbsolutePath());
		users.save(reader);
		serverFactory.setUserManager(users);
		server = serverFactory.createServer();
		server.start();
		port = serverFactory.getListener("default").getPort();

		// More than one 4096-byte chunk, with "\r\n" and a lone "\r" that only a binary transfer keeps.
		data = new byte[10007];
		// The fixed seed 7 makes the random bytes the same on every run.
		new Random(7).nextBytes(data);
		// This overwrites the last seven bytes, indexes 10000 to 10006, so the line-ending bytes
		// end the file after the second full 4096-byte chunk.
		System.arraycopy("a\r\nb\nc\r".getBytes("US-ASCII"), 0, data, data.length - 7, 7);
		file = local.newFile("data.bin");
		Files.write(file.toPath(), data);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private byte[] read(File folder, String name) throws IOException {
		return Files.readAllBytes(new File(folder, name).toPath());
	}

	@Test(timeout = 30000)
	public void uploadThenDownloadOnOneClient() throws Exception {
		FtpClient client = new FtpClient("127.0.0.1", port, "user", "pass");
		client.uploadFile(file.getPath(), "remote.bin");
		assertArrayEquals(data, read(home.getRoot(), "remote.bin"));

		client.downloadFile(new File(local.getRoot(), "copy.bin").getPath(), "remote.bin");
		assertArrayEquals(data, read(local.getRoot(), "copy.bin"));
		// A download leaves the client disconnected, which the second test relies on when it
		// uploads again afterwards.
		assertFalse(client.isConnected());
	}

	@Test(timeout = 30000)
	public void defaultPathsAndUploadAfterDownloadReconnects() throws Exception {
		FtpClient client = new FtpClient("127.0.0.1", port, "user", "pass");
		client.setLocalPath(file.getPath());
		client.setRemotePath("first.bin");
		client.uploadFile();
		assertArrayEquals(data, read(home.getRoot(), "first.bin"));

		client.setLocalPath(new File(local.getRoot(), "copy.bin").getPath());
		client.downloadFile();
		assertArrayEquals(data, read(local.getRoot(), "copy.bin"));

		client.setRemotePath("second.bin");
		// The upload follows a download on the same client, so second.bin only appears if the
		// client logs in again.
		client.uploadFile();
		assertArrayEquals(data, read(home.getRoot(), "second.bin"));
	}

	@Test(timeout = 30000)
	public void emptyFileIsUploaded() throws Exception {
		FtpClient client = new FtpClient("127.0.0.1", port, "user", "pass");
		// TemporaryFolder.newFile creates a zero-length file, so the upload has nothing to send.
		client.uploadFile(local.newFile("empty.bin").getPath(), "empty.bin");
		assertEquals(0, read(home.getRoot(), "empty.bin").length);
	}

	@Test(timeout = 30000)
	public void refusedTransfersAreReportedAndKeepTheLocalFile() throws Exception {
		// copy.bin is filled with the test data first, so the last assertion can show that the
		// failed download of missing.bin left it unchanged.
		File copy = local.newFile("copy.bin");
		Files.write(copy.toPath(), data);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Autoflush pushes the client's error output into the buffer at once, so the 550 reply
		// code can be checked right after each call.
		System.setErr(new PrintStream(printed, true));
		try {
			FtpClient client = new FtpClient("127.0.0.1", port, "reader", "pass");
			client.uploadFile(file.getPath(), "remote.bin");
			assertTrue(printed.toString().contains("550"));
			// Clearing the buffer makes the second check see only the download's output.
			printed.reset();
			client.downloadFile(copy.getPath(), "missing.bin");
			assertTrue(printed.toString().contains("550"));
		} finally {
			System.setErr(err);
		}
		assertArrayEquals(data, read(local.getRoot(), "copy.bin"));
	}

	@Test(timeout = 30000)
	public void unreachableServerDoesNotThrow() throws Exception {
		// Binding port 0 and closing it yields a port with no listener, so the constructor must
		// fail to connect without throwing.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertFalse(new FtpClient("127.0.0.1", closedPort, "user", "pass").isConnected());
	}
}
