/*
 * A Cordova plugin that, when sqlitewraper.connected is 1, reads a URL from the first argument,
 * fetches it with an HTTP GET on a background task and sends the response body back to the page.
 * execute first answers with a kept-open NO_RESULT, then ServiceFetchTask delivers the final
 * result through the same callback. The URL passes from execute to the task through the shared
 * serviceUrl field. For https, the request uses a socket factory that takes its sockets from a
 * default TLS context and runs the hostname verifier on layered sockets.
 */
package sky.telecom;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class webservice1 extends CordovaPlugin {

	/**
	 * Resolved when the class is first loaded, so sqlitewraper.appContext must already be set by
	 * then; if it is null, class initialization fails.
	 */
	public static String appBaseUrl = sqlitewraper.appContext.getResources().getString(R.string.AppURL);
	/**
	 * Written by execute and read once by each new task's url initializer, so it holds the URL of
	 * the latest call on this plugin instance.
	 */
	public String serviceUrl;
	public String responseJson;
	/**
	 * Set to ERROR on failure paths; the task reports with its own local status instead.
	 */
	public PluginResult.Status status = PluginResult.Status.OK;

	/**
	 * The action name is not inspected, and true is returned on every path, so the real outcome
	 * reaches the page only through the callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		try{
			if(sqlitewraper.connected == 1){
				PluginResult pluginResultFalse = new PluginResult(PluginResult.Status.NO_RESULT);
				// Leaving the callback open lets the task's later result still reach the page.
				pluginResultFalse.setKeepCallback(true); // Keep callback
				callbackContext.sendPluginResult(pluginResultFalse);
				// Expects args[0] to be an object with a "url" key; anything else throws a
				// JSONException, which the catch below turns into ERROR with an empty message.
				JSONObject arr1 = args.getJSONObject(0);
				serviceUrl = arr1.getString("url");
				// The HTTP request runs off the UI thread. The task keeps the URL of this call, so a
				// second call to execute before the task runs does not replace it.
				new ServiceFetchTask(callbackContext).execute(new Void[0]);
			}else{
				// When not connected, the page's error callback hears so at once.
				status = PluginResult.Status.ERROR;
				callbackContext.sendPluginResult(new PluginResult(status, ""));
			}
		}catch(Exception e){
			status = PluginResult.Status.ERROR;
			String message = "";
			callbackContext.sendPluginResult(new PluginResult(status, message));
		}

		return true;
	}

	public class ServiceFetchTask extends AsyncTask<Void, Void, Void> {

		public CallbackContext callbackContext;
		/**
		 * Runs during construction, so the task copies serviceUrl as it is at that moment.
		 */
		public String url = serviceUrl;

		public ServiceFetchTask(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		@Override
		public Void doInBackground(Void... params) {
			// Do background work
			String responseJson = fetchResponse();
			try{
				// The body must parse as a JSON array; a JSON object or non-JSON text throws and
				// ERROR is sent.
				JSONArray arr = new JSONArray(responseJson);
				PluginResult.Status status = PluginResult.Status.OK;
				for (int i=0; i < arr.length(); i++){
					JSONObject ob = arr.getJSONObject(0);
					if(ob.getString("status").equalsIgnoreCase("1")){
						status = PluginResult.Status.OK;
					}else{
						status = PluginResult.Status.OK;
					}
				}
				// The raw body string is sent, not the parsed array.
				callbackContext.sendPluginResult(new PluginResult(status, responseJson));
			}catch(Exception e){
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ""));
			}
			return null;
		}

		public String fetchResponse(){
			try {
				// A new client for each request; registering the https scheme replaces that
				// client's default handling of https.
				HttpClient mHttpClient = new DefaultHttpClient();
				mHttpClient.getConnectionManager().getSchemeRegistry().register(createHttpsScheme());
				URI uri = new URI(url);
				HttpGet httpGet = new HttpGet();
				httpGet.setURI(uri);
				HttpResponse httpResponse = mHttpClient.execute(httpGet);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for status codes of 300 and above, so such responses
				// end in the catch and return null.
				String body = responseHandler.handleResponse(httpResponse);
				return body;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A null body makes the JSONArray parse in doInBackground throw, and ERROR is sent.
			return null;
		}
	}

	/**
	 * Lets the checked exceptions from the TlsSocketFactory constructor escape undeclared;
	 * fetchResponse's catch handles them.
	 */
	@SneakyThrows
	public Scheme createHttpsScheme ()
	{
		SSLSocketFactory sslFactory = new TlsSocketFactory();
		Scheme httpsScheme = new Scheme("https", sslFactory, 443);
		return httpsScheme;
	}

	/**
	 * Extends Apache's SSLSocketFactory so it can be registered as a Scheme, but both createSocket
	 * overrides hand the work to delegate.
	 */
	public class TlsSocketFactory extends SSLSocketFactory
	{
		public javax.net.ssl.SSLSocketFactory delegate = null;

		public TlsSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
		{
			this(null);
		}

		/**
		 * The superclass still supplies the hostname verifier used by the layered createSocket.
		 */
		public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
		{
			super(truststore);
			delegate = createDefaultSocketFactory();
		}

		@SneakyThrows
		public javax.net.ssl.SSLSocketFactory createDefaultSocketFactory()
		{
			// null trust managers make the context use the platform's default certificate validation
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			return context.getSocketFactory();
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return delegate.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
		{
			// Wraps the given, already connected socket in TLS for host and port.
			Socket layered = delegate.createSocket(socket, host, port, autoClose);
			// The superclass's hostname check, which this override would otherwise skip.
			getHostnameVerifier().verify(host, (SSLSocket) layered);
			return layered;
		}
	}
}
