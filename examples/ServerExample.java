/*
 * Runs a relay server for a single user, taken from the command line. The authenticate callback
 * returns that user's password and null for any other username. The main thread then blocks
 * forever, and a shutdown hook stops the server.
 */
import fm.Log;
import fm.SingleFunction;
import fm.icelink.RelayAuthenticateArgs;
import fm.icelink.RelayAuthenticateResult;
import fm.icelink.Server;

/**
 * Starts a STUN/TURN server and relays for one user until stopped.
 * Arguments: address [port [username password]], the port 3478 by default.
 */
public class ServerExample
{
	public static void main(String[] args) throws Exception
	{
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 3478;
		// Username and password are read only when both are given; with three arguments the
		// defaults are used.
		String username = args.length > 3 ? args[2] : "user";
		String password = args.length > 3 ? args[3] : "password";

		Server server = new Server();
		server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
		{
			public RelayAuthenticateResult invoke(RelayAuthenticateArgs e)
			{
				return username.equals(e.getUsername()) ? new RelayAuthenticateResult(password) : null;
			}
		});
		server.start(address, port);
		Log.info("Relaying for " + username + " in realm " + server.getRealm() + ". Press Ctrl+C to stop.");
		// Stops the server when the JVM shuts down, as on Ctrl+C. The join below waits on the
		// current thread itself and never returns.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
