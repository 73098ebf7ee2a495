/*
 * Substituto (stand-in) do serviço de status da NF-e das SEFAZ, que não são alcançáveis aqui:
 * não é o serviço real, serve só para rodar e testar o programa nesta máquina.
 * HTTPS em 127.0.0.1:443, exige certificado de cliente dentro da validade, aceita o POST SOAP 1.2
 * em qualquer caminho e responde o retConsStatServ calculado a partir do pedido.
 * Uso: java ServicoStatusSubstituto.java <keystore PKCS#12 do servidor> <senha> [cUF paralisada ...]
 */
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class ServicoStatusSubstituto {
	static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";
	static final String NS_WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/NfeStatusServico2";

	public static void main(String[] args) throws Exception {
		char[] senha = args[1].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream entrada = new FileInputStream(args[0])) {
			ks.load(entrada, senha);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, senha);

		// Qualquer certificado de cliente serve, desde que dentro da validade.
		TrustManager confereValidade = new X509TrustManager() {
			// Only the validity dates of the first certificate are checked, with no chain or
			// issuer check, so any unexpired client certificate is accepted here, whereas the
			// SEFAZ services accept only ICP-Brasil certificates.
			public void checkClientTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException {
				cadeia[0].checkValidity();
			}
			public void checkServerTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException {
				throw new CertificateException("servidor apenas");
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), new TrustManager[] { confereValidade }, null);

		List<String> paralisadas = Arrays.asList(args).subList(2, args.length);

		HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		servidor.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			public void configure(HttpsParameters parametros) {
				SSLParameters ssl = sslContext.getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				parametros.setSSLParameters(ssl);
			}
		});
		// One handler serves every path, so any URL on this host answers as the status service,
		// while each real SEFAZ service answers only at its own endpoint.
		servidor.createContext("/", troca -> {
			int codigoHttp = 200;
			String corpo;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document pedido = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(troca.getRequestBody().readAllBytes()));
				Element cons = (Element) pedido.getElementsByTagNameNS(NS_NFE, "consStatServ").item(0);
				String tpAmb = texto(cons, NS_NFE, "tpAmb");
				String cUF = texto(cons, NS_NFE, "cUF");
				String cUFCabecalho = texto(pedido.getDocumentElement(), NS_WSDL, "cUF");

				String cStat = "107", xMotivo = "Serviço em Operação";
				if ( !"STATUS".equals(texto(cons, NS_NFE, "xServ")) ){
					cStat = "215";
					xMotivo = "Rejeição: Falha no schema XML";
				} else if ( !cUF.equals(cUFCabecalho) ){
					cStat = "226";
					xMotivo = "Rejeição: Código da UF do Emitente diverge da UF autorizadora";
				} else if ( paralisadas.contains(cUF) ){
					cStat = "108";
					xMotivo = "Serviço Paralisado Momentaneamente";
				}
				corpo = "<nfeStatusServicoNF2Result xmlns=\"" + NS_WSDL + "\"><retConsStatServ versao=\"3.10\" xmlns=\"" + NS_NFE + "\">"
						+ "<tpAmb>" + escapa(tpAmb) + "</tpAmb><verAplic>SUBSTITUTO-1.0</verAplic><cStat>" + cStat + "</cStat>"
						+ "<xMotivo>" + xMotivo + "</xMotivo><cUF>" + escapa(cUF) + "</cUF>"
						+ "<dhRecbto>" + OffsetDateTime.now(ZoneOffset.ofHours(-3)).withNano(0) + "</dhRecbto></retConsStatServ></nfeStatusServicoNF2Result>";
			} catch (Exception e) {
				codigoHttp = 500;
				corpo = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt\">"
						+ escapa(e.toString()) + "</soap:Text></soap:Reason></soap:Fault>";
			}
			byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
					+ corpo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			troca.sendResponseHeaders(codigoHttp, resposta.length);
			try (OutputStream saida = troca.getResponseBody()) {
				saida.write(resposta);
			}
		});
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
	}

	static String texto(Element pai, String ns, String nome) {
		return pai.getElementsByTagNameNS(ns, nome).item(0).getTextContent();
	}

	static String escapa(String valor) {
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
