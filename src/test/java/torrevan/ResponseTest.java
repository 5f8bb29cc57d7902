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
	@Test
	void relaysSessionToAdminHostUntilLogout() throws Exception
	{
		try (ServerSocket admin = new ServerSocket(7101); ServerSocket listener = new ServerSocket(0);
			Socket client = new Socket("localhost", listener.getLocalPort()))
		{
			client.getOutputStream().write("HI".getBytes());
			new response(listener.accept());
			Socket adminConnection = admin.accept();
			byte[] prompt = "RESP:0;\r\nEnter command:".getBytes();
			assertArrayEquals(prompt, client.getInputStream().readNBytes(prompt.length));
			for (char c : "LOGOUT;".toCharArray())
			{
				client.getOutputStream().write(c);
				Thread.sleep(150);
			}
			// Both reads end only when response closes the connections.
			client.getInputStream().readAllBytes();
			adminConnection.getInputStream().readAllBytes();
		}
	}
}
