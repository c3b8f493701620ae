package jp.co.torvefen.ARHazardScope;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Local HTTP server on an OS-assigned port; bound clients read that port through getLocalPort.
 */
public class ProxyServer extends Service {

	// Binder given to clients
	private final IBinder _binder = new ProxyServerBinder();

	private ServerSocket serverSocket;
	private Socket client;
	/**
	 * Static, so a second onStart in the same process does not start a second accept loop.
	 */
	private static boolean isRunning = false;

	public class ProxyServerBinder extends Binder {
		public ProxyServer getServer() {
			// Return this instance of ProxyServer so clients can call public
			// methods
			return ProxyServer.this;
		}
	}

	@Override
	public void onStart(Intent i, int id) {
		if (!isRunning) {
			Log.i("PS", "onStart");

			// accept() blocks, so the loop must stay off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Older platforms need AsyncTask created and executed on the main thread.
					// Newer ones allow execute() from this worker thread.
					if (GL2JNIActivity.isOverIceCreamSandwich()) {
						ProxyServer.this.startServer();
					} else {
						ProxyServer.this.startServerInGingerbread();
					}
				}
			}).start();
			isRunning = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("PS", "onDestroy");
		isRunning = false;
		try {
			// Closing the socket makes the blocked accept() throw, which ends the loop through its
			// catch.
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts clients and starts a tile handler task for each of them.
	 */
	private void startServer() {
		try {
			/**
			 * Pass the argument as 0 to ServerSocket() constructor to get the
			 * port number assigned by OS.
			 */
			serverSocket = new ServerSocket(0);
			while (true) {
				client = serverSocket.accept();
				// On newer platforms execute() runs tasks one at a time, so a slow tile delays the
				// requests queued behind it.
				new HttpGetForMapTileFromProxyServerHandler(client).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PS", "startServer fail");
		}
	}

	/**
	 * Accepts clients and starts a tile handler task for each of them on the
	 * main thread.
	 */
	private void startServerInGingerbread() {
		try {
			/**
			 * Pass the argument as 0 to ServerSocket() constructor to get the
			 * port number assigned by OS.
			 */
			serverSocket = new ServerSocket(0);
			while (true) {
				client = serverSocket.accept();
				// The Runnable runs later, while the loop keeps overwriting client, so it needs
				// its own copy.
				final Socket acceptedClient = client;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							new HttpGetForMapTileFromProxyServerHandler(acceptedClient)
									.execute();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PS", "startServer fail");
		}
	}

	/**
	 * -1 until the accept thread has created the server socket.
	 */
	public int getLocalPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : -1;
	}
}
