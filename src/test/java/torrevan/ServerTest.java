/*
 * Checks the relay server from outside: run writes a config.txt and launches the server's class in
 * a child JVM whose working directory is the temp dir, and start adds an ephemeral host socket and
 * a free listen port and blocks until the listening line is printed. Each test then connects as a
 * client, accepts the relayed connection on host, and checks bytes, end of stream, printed output
 * or the dated log. Fields set by run and start are shared with stop, which ends the process and
 * the host socket after every test.
 */
package torrevan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs torrevan.Server as its own process in a temp dir, the test acting as client and host.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerTest
{
	@TempDir
	Path dir;
	/**
	 * Set by run so stop can destroy the child even when an assertion fails midway.
	 */
	Process server;
	/**
	 * Standard error is merged into this reader, so error messages appear in the same line order
	 * as the settings.
	 */
	BufferedReader output;
	ServerSocket host;
	int port;

	@AfterEach
	void stop() throws Exception
	{
		// Null when a test never launches a process, as the valueOf test.
		if (server != null)
			server.destroy();
		if (host != null)
			host.close();
	}

	/**
	 * The port is free only at the moment of the check; the socket is closed before the server
	 * binds it.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0))
		{
			return ss.getLocalPort();
		}
	}

	// Writes config.txt in the temp dir and starts the server there with the given arguments.
	Process run(String config, String... arg) throws Exception
	{
		Files.writeString(dir.resolve("config.txt"), config);
		// The classpath is the directory or jar that holds the compiled Server, so the child runs
		// the same classes as the test.
		String classes = Path.of(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes, "torrevan.Server");
		pb.command().addAll(java.util.List.of(arg));
		server = pb.directory(dir.toFile()).redirectErrorStream(true).start();
		output = new BufferedReader(new InputStreamReader(server.getInputStream()));
		return server;
	}

	// Starts the server with no argument, relaying to a host socket of the test; returns what it
	// printed up to its listening line.
	String start(String settings) throws Exception
	{
		host = new ServerSocket(0);
		port = freePort();
		// LogDirectory gets a trailing slash because the log file name is appended to it directly.
		run("ListenPort=" + port + "\nHostAddress=localhost\nHostPort=" + host.getLocalPort() + "\n" + settings + "LogDirectory=" + dir + "/\n");
		String out = "", line;
		// The loop body is empty: the condition appends each line before testing it, so the
		// returned text ends with the listening line, and later lines stay unread in output.
		while ((line = output.readLine()) != null && !(out += line + "\n").contains("Listening on TCP port"))
		{
		}
		return out;
	}

	String exit1(String config, String... arg) throws Exception
	{
		// Reading to end of stream waits until the child closes its output, which normally happens
		// at exit; the exit code is checked after.
		String out = new String(run(config, arg).getInputStream().readAllBytes());
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		assertEquals(1, server.exitValue(), out);
		return out;
	}

	static String logName()
	{
		// Uses today's date in the same pattern the server's file name is expected to have.
		return "Log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt";
	}

	String log() throws Exception
	{
		return Files.readString(dir.resolve(logName()));
	}

	@Test
	void startPrintsAndLogsSettingsAndConnections() throws Exception
	{
		String out = start("ForwardBytes=True\nAccessListFileName=\n");
		// Settings are echoed as name, tab, arrow and value; an empty value still prints its line.
		assertTrue(out.contains("ListenPort\t---> " + port + "\n") && out.contains("AccessListFileName\t---> \n"), out);
		assertTrue(out.contains("HostPort\t---> " + host.getLocalPort() + "\n"), out);
		assertTrue(out.contains(": Listening on TCP port (" + port + ")"), out);
		// Opening and closing both ends is enough to make the server log an incoming connection.
		try (Socket client = new Socket("localhost", port); Socket peer = host.accept())
		{
		}
		String log = log();
		assertTrue(log.contains("ForwardBytes\t---> True\n") && log.contains(": Listening on TCP port (" + port + ")"), log);
		assertTrue(log.contains(": Incoming connection from 127.0.0.1\n"), log);
	}

	@Test
	void forwardsBytesBothWays() throws Exception
	{
		start("ForwardBytes=True\n");
		try (Socket client = new Socket("localhost", port); Socket peer = host.accept())
		{
			// Zero, a negative byte and a carriage return come through unchanged in byte mode.
			peer.getOutputStream().write(new byte[] {0, -1, '\r'});
			assertArrayEquals(new byte[] {0, -1, '\r'}, client.getInputStream().readNBytes(3));
			client.getOutputStream().write(new byte[] {'a', 0, -2});
			assertArrayEquals(new byte[] {'a', 0, -2}, peer.getInputStream().readNBytes(3));
			// Half-closing the client makes the server end both connections, so each side then
			// reads -1.
			client.shutdownOutput();
			assertEquals(-1, peer.getInputStream().read());
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	void forwardsWholeLinesAndTheRestAtTheEnd() throws Exception
	{
		start("ForwardBytes=False\n");
		try (Socket client = new Socket("localhost", port); Socket peer = host.accept())
		{
			client.getOutputStream().write("ab".getBytes());
			peer.setSoTimeout(300);
			// Without a line end, "ab" is held back; 300 ms of silence shows it.
			assertThrows(SocketTimeoutException.class, () -> peer.getInputStream().read());
			// Zero restores a blocking read for the next checks.
			peer.setSoTimeout(0);
			client.getOutputStream().write("c\r\nd".getBytes());
			// The line ends at the newline, so "abc\r\n" goes out and "d" stays held.
			assertEquals("abc\r\n", new String(peer.getInputStream().readNBytes(5)));
			peer.getOutputStream().write("hi\nend".getBytes());
			assertEquals("hi\n", new String(client.getInputStream().readNBytes(3)));
			peer.shutdownOutput();
			// When the host ends its stream, the held "end" is flushed to the client before the
			// close.
			assertEquals("end", new String(client.getInputStream().readAllBytes()));
			assertEquals(-1, peer.getInputStream().read());
		}
	}

	@Test
	void unreachableHostClosesClient() throws Exception
	{
		start("ForwardBytes=True\n");
		// With the host socket closed, the server's connection to HostPort is refused.
		host.close();
		try (Socket client = new Socket("localhost", port))
		{
			assertEquals(-1, client.getInputStream().read());
		}
		// The next printed line after the listening line is the connection error's message.
		assertTrue(output.readLine().contains("refused"));
	}

	@Test
	void accessListAdmitsListedClientsAndClosesOthers() throws Exception
	{
		Files.writeString(dir.resolve("trusted.txt"), "127.0.0.1\n");
		String out = start("AccessList=True\nAccessListFileName=trusted.txt\nForwardBytes=True\n");
		assertTrue(out.contains("Access List Element (1) : 127.0.0.1\n"), out);
		try (Socket other = new Socket())
		{
			other.bind(new InetSocketAddress("127.0.0.2", 0));
			other.connect(new InetSocketAddress("127.0.0.1", port));
			assertEquals(-1, other.getInputStream().read());
		}
		try (Socket client = new Socket("127.0.0.1", port); Socket peer = host.accept())
		{
			client.getOutputStream().write(7);
			assertEquals(7, peer.getInputStream().read());
		}
		String log = log();
		assertTrue(log.contains("from 127.0.0.2\n") && log.contains("Client is not authenticated, rejecting connection..."), log);
		assertTrue(log.contains("Client is authenticated, accepting connection..."), log);
	}

	@Test
	void missingFilesExitWith1() throws Exception
	{
		String out = exit1("", "missing.txt");
		assertTrue(out.contains("Error while opening configuration file : missing.txt") && out.contains("LogDirectory=path"), out);
		out = exit1("ListenPort=" + freePort() + "\nAccessList=True\nAccessListFileName=none.txt\n");
		assertTrue(out.contains("Error while opening AccessList file  none.txt"), out);
		out = exit1("ListenPort=" + freePort() + "\nLogDirectory=/nonexistent/\n");
		String name = "/nonexistent/" + logName();
		// The message ends with the file-opening exception's own text for the missing directory.
		assertTrue(out.endsWith("Error while opening log file  " + name + " : " + name + " (No such file or directory)\n"), out);
	}

	@Test
	void valueOfReadsDigitsAndSignAndDropsFraction()
	{
		assertEquals(8080, Server.valueOf("8080"));
		assertEquals(-42, Server.valueOf("-42"));
		// A non-digit character gives 0 for the whole string, while the fraction in "15.5" is
		// dropped to 15.
		assertEquals(0, Server.valueOf("80a"));
		assertEquals(15, Server.valueOf("15.5"));
	}
}
