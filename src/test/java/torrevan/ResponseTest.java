package torrevan;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * ADMIN1 is pointed at 127.0.0.1 by src/test/resources/hosts, named in Surefire's argLine.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ResponseTest
{
	static final String PROMPT = "RESP:0;\r\nEnter command:";

	@Test
	void relaysCommandsToAdminHostUntilLogout() throws Exception
	{
		try (ServerSocket admin = new ServerSocket(7101); ServerSocket listener = new ServerSocket(0);
			Socket client = new Socket("localhost", listener.getLocalPort()))
		{
			client.setSoTimeout(5000);
			client.getOutputStream().write("HELLO;".getBytes());
			new response(listener.accept());
			Socket adminConnection = admin.accept();
			adminConnection.setSoTimeout(5000);
			assertEquals("HELLO;", new String(adminConnection.getInputStream().readNBytes(6)));
			assertEquals(PROMPT, new String(client.getInputStream().readNBytes(PROMPT.length())));
			// Typed a key at a time, a command reaches the admin host whichever read takes its ';'.
			for (char c : "AB;".toCharArray())
			{
				client.getOutputStream().write(c);
				Thread.sleep(150);
			}
			assertEquals("AB;", new String(adminConnection.getInputStream().readNBytes(3)));
			// One prompt a command; LOGOUT; in one packet ends the session and closes both connections.
			client.getOutputStream().write("LOGOUT;".getBytes());
			assertEquals(PROMPT, new String(client.getInputStream().readAllBytes()));
			assertEquals("LOGOUT;", new String(adminConnection.getInputStream().readAllBytes()));
		}
	}

	@Test
	void closesTheOtherConnectionWhenOneFails() throws Exception
	{
		// No admin host listens.
		try (ServerSocket listener = new ServerSocket(0); Socket client = new Socket("localhost", listener.getLocalPort()))
		{
			client.setSoTimeout(5000);
			new response(listener.accept());
			assertEquals(-1, client.getInputStream().read());
		}
		// The client aborts its connection.
		try (ServerSocket admin = new ServerSocket(7101); ServerSocket listener = new ServerSocket(0);
			Socket client = new Socket("localhost", listener.getLocalPort()))
		{
			new response(listener.accept());
			Socket adminConnection = admin.accept();
			adminConnection.setSoTimeout(5000);
			client.setSoLinger(true, 0);
			client.close();
			assertEquals(-1, adminConnection.getInputStream().read());
		}
	}
}
