package SytaTra;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Fábrica de sockets https do commons-httpclient registrada por main: cada conexão é TLS,
 * apresenta o certificado do cliente com a sua chave privada, confia apenas nos servidores
 * cujos certificados estão no arquivo cacerts informado e, com os dados de proxy, passa por
 * um túnel CONNECT no proxy HTTP.
 */
public class SocketFactoryDinamico implements SecureProtocolSocketFactory {
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private String fileCacerts;
	private SSLContext sslContext = null;
	private String ServerProxy = null;
	private String PortaProxy = null;
	private String UserProxy = null;
	private String SenhaProxy = null;

	public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public void setFileCacerts(String fileCacerts) {
		this.fileCacerts = fileCacerts;
	}

	public void setDadosProxy(String UsaProxy, String ServerProxy, String PortaProxy, String UserProxy, String SenhaProxy) {
		this.ServerProxy = ServerProxy;
		this.PortaProxy = PortaProxy;
		this.UserProxy = UserProxy;
		this.SenhaProxy = SenhaProxy;
	}

	// O contexto TLS é montado na primeira conexão, já com o cacerts informado, e serve às seguintes.
	private SSLContext getSSLContext() throws IOException {
		if ( sslContext != null ){
			return sslContext;
		}
		try {
			// A chave do cliente vai para um KeyStore em memória, só para o KeyManagerFactory.
			char[] senha = new char[0];
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			ks.setKeyEntry("cliente", privateKey, senha, new Certificate[] { certificate });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, senha);

			// O cacerts é carregado sem senha: só os certificados de confiança são lidos.
			KeyStore trustStore = KeyStore.getInstance("JKS");
			InputStream entrada = new FileInputStream(fileCacerts);
			try {
				trustStore.load(entrada, null);
			} finally {
				entrada.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);

			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			sslContext = contexto;
			return sslContext;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		int timeout = ( params == null ) ? 0 : params.getConnectionTimeout();

		if ( ServerProxy != null ){
			ProxyClient proxyClient = new ProxyClient();
			proxyClient.getHostConfiguration().setHost(host, port);
			proxyClient.getHostConfiguration().setProxy(ServerProxy, Integer.parseInt(PortaProxy));
			proxyClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeout);
			if ( UserProxy != null && UserProxy.length() > 0 ){
				proxyClient.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(UserProxy, SenhaProxy));
			}
			ProxyClient.ConnectResponse resposta = proxyClient.connect();
			Socket tunel = resposta.getSocket();
			if ( tunel == null ){
				throw new IOException("Proxy recusou o túnel para " + host + ":" + port + " - " + resposta.getConnectMethod().getStatusLine());
			}
			return createSocket(tunel, host, port, true);
		}

		Socket socket = getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSocket(host, port, localAddress, localPort, null);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return createSocket(host, port, null, 0, null);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
