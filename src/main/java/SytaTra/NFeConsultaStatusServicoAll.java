/*
 * Queries the NF-e status service of one Brazilian state, or of every state in a fixed list, and
 * writes the answers as one XML file. main reads four positional arguments and pulls
 * Base64-encoded settings from a configuration XML through readXmlParam. It decodes them with
 * descriptoGrafaArquivo, loads a PKCS12 client certificate, and registers an https socket factory
 * built from it before any web-service call is made. consultaStatus sends one SOAP status request
 * per state and appends one RetConsSituacao block to the shared static buffer xmlReturn, using the
 * two response parsers to read cStat and xMotivo. Both the success paths and the error handlers
 * write that buffer to CaminhoSalvaResult/pNomeArqSalva.xml, replacing any earlier file, so
 * xmlReturn must be created first, as main does, before any other method runs.
 */
package SytaTra;

import br.inf.portalfiscal.www.nfe.wsdl.statusservico.NfeStatusServico2Stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

import biz.source_code.base64Coder.Base64Coder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All state lives in static fields that main fills in and the other methods read, so the helpers
 * only work in the order main calls them.
 */
public class NFeConsultaStatusServicoAll {
	/**
	 * Default port given to the https Protocol registered in main.
	 */
	private static final int SSL_PORT = 443;
	
	/**
	 * Plain settings, filled by descriptoGrafaArquivo by decoding the matching Cripto field and
	 * stripping control characters and the text "&#0;" from the result.
	 */
	static String DeCriptohost = null;
	static String DeCriptouser = null;
	static String DeCriptopassword = null;
	static String DeCriptocPastaSalvaXml = null;
	static String DeCriptoTipoCertif = null;
	static String DeCriptoSenhaCertif = null;
	static String DeCriptoCaminhoCert = null;
	static String DeCriptocPastaErro = null;
	static String DeCriptocPastaConf = null;
	static String DeCriptocEpCodigo = null;
	static String DeCriptocEstabCodigo = null;
	static String DeCriptocIdFeder = null;
	static String DeCriptoTipoMail = null;
	static String DeCriptoUsaProxy = null;
	static String DeCriptoServerProxy = null;
	static String DeCriptoPortaProxy = null;
	static String DeCriptoUserProxy = null;
	static String DeCriptoSenhaProxy = null;
	
	/**
	 * Raw Base64 values read from the configuration file by readXmlParam, one per setting;
	 * descriptoGrafaArquivo requires each of these to be non-null.
	 */
	static String Criptohost = null;
	static String Criptouser = null;
	static String Criptopassword = null;
	static String CriptocPastaSalvaXml = null;
	static String CriptoTipoCertif = null;
	static String CriptoSenhaCertif = null;
	static String CriptoCaminhoCert = null;
	static String CriptocPastaErro = null;
	static String CriptocPastaConf = null;
	static String CriptocEpCodigo = null;
	static String CriptocEstabCodigo = null;
	static String CriptoTipoMail = null;
	static String CriptoUsaProxy = null;
	static String CriptoServerProxy = null;
	static String CriptoPortaProxy = null;
	static String CriptoUserProxy = null;
	static String CriptoSenhaProxy = null;

	/**
	 * Set to "cStat - xMotivo" by each successful consultaStatus call, so in "all" mode it holds
	 * only the last state's answer.
	 */
	static String StatusServico = null;

	/**
	 * First argument: a state abbreviation such as "SP", or "all" to query every listed state.
	 */
	static String UFConsult = null;

	/**
	 * Second to fourth arguments: configuration file, output folder and output file name without
	 * the ".xml" suffix.
	 */
	static File XmlParam = null;
	static String CaminhoSalvaResult = null;
	static String pNomeArqSalva = null;

	/**
	 * Shared output buffer; main starts it with the XML declaration and every method appends to
	 * it, and error handlers write it out in full.
	 */
	static StringBuilder xmlReturn = null;
	
	/**
	 * Copies of the decoded mail and proxy settings, taken in main after decoding.
	 */
	static String TipoEmail = null;
	static String UsaProxy = null;
	static String ServerProxy = null;
	static String PortaProxy = null;
	static String UserProxy = null;
	static String SenhaProxy = null;
	
	/**
	 * Expected args, in order: state abbreviation or "all", configuration XML path, output folder,
	 * output base name. The result goes to folder/base.xml rather than being returned.
	 */
	public static void main(String[] args) throws IOException {
		xmlReturn = new StringBuilder("<?xml version='1.0' encoding='ISO-8859-1'?>");
		
		try {
			
			// Assigns by position, so extra arguments are ignored and missing ones leave their
			// fields null.
			for ( int i=0; i < args.length; i++ ){
				if ( i == 0 ){UFConsult = args[i];}
				if ( i == 1 ){XmlParam = new File(args[i]);}
				if ( i == 2 ){CaminhoSalvaResult = args[i];}
				if ( i == 3 ){pNomeArqSalva = args[i];}
			}
			
			// cCodUF is used only in the two certificate error blocks below, where "all" is shown
			// as "Todas".
			String cCodUF = UFConsult;
			if ( cCodUF.equals("all") ){
				cCodUF = "Todas";
			}
			
			// Each call reopens and reparses the configuration file. The type numbers are mapped
			// to tags inside readXmlParam, for example type 1 reads param_6 and type 4 reads
			// param_3; types 12 and 13 are not requested here.
			Criptohost = readXmlParam(XmlParam, 1);
			Criptouser = readXmlParam(XmlParam, 2);
			Criptopassword = readXmlParam(XmlParam, 3);
			CriptocPastaSalvaXml = readXmlParam(XmlParam, 4);
			CriptoTipoCertif = readXmlParam(XmlParam, 5);
			CriptoSenhaCertif = readXmlParam(XmlParam, 6);
			CriptoCaminhoCert = readXmlParam(XmlParam, 7);
			CriptocPastaErro = readXmlParam(XmlParam, 8);
			CriptocPastaConf = readXmlParam(XmlParam, 9);
			CriptocEpCodigo = readXmlParam(XmlParam, 10);
			CriptocEstabCodigo = readXmlParam(XmlParam, 11);
			CriptoTipoMail = readXmlParam(XmlParam, 14);
			CriptoUsaProxy = readXmlParam(XmlParam, 15);
			CriptoServerProxy = readXmlParam(XmlParam, 16);
			CriptoPortaProxy = readXmlParam(XmlParam, 17);
			CriptoUserProxy = readXmlParam(XmlParam, 18);
			CriptoSenhaProxy = readXmlParam(XmlParam, 19);
			
			// Must run after every read above, because it dereferences each Cripto field; the
			// argument is not used.
			descriptoGrafaArquivo(null);
			
			String caminhoDoCertificadoDoCliente = DeCriptoCaminhoCert;
			String senhaDoCertificadoDoCliente = DeCriptoSenhaCertif;
			// The trust-store path is built from the decoded configuration folder, e.g. folder
			// "/opt/conf" gives "/opt/conf/NFeCacertsAll".
			String arquivoCacertsGeradoParaCadaEstado = DeCriptocPastaConf + "/NFeCacertsAll";
			TipoEmail = DeCriptoTipoMail;
			UsaProxy = DeCriptoUsaProxy;
			ServerProxy = DeCriptoServerProxy;
			PortaProxy = DeCriptoPortaProxy;
			UserProxy = DeCriptoUserProxy;
			SenhaProxy = DeCriptoSenhaProxy;

			// The certificate path comes from the decoded settings; a missing file throws
			// FileNotFoundException, which the outer catch turns into a cStat 999 block.
			InputStream entrada = new FileInputStream(
					caminhoDoCertificadoDoCliente);

			KeyStore ks = KeyStore.getInstance("pkcs12");

			// The same password opens the keystore here and recovers the private key below.
			try {
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			} catch (IOException e) {
				// Ocorre quando a senha estiver inválida.
				xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetConsSituacao>").append("<UF>").append(cCodUF).append("</UF>").append("<NomeUF>").append("TODOS").append("</NomeUF>").append("<cStat>").append("999").append("</cStat>").append("<xRetorno>").append("ERRO - Senha do Certificado Digital esta incorreta ou Certificado inválido.").append("</xRetorno>").append("</RetConsSituacao>").append("</retConsSit>");
				
				// Output path is folder + "/" + base + ".xml", e.g. "/tmp/out" and "status" give
				// "/tmp/out/status.xml"; an existing file is deleted before writing.
				File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
				if ( returnConsulta.exists() && returnConsulta.isFile() ){
					returnConsulta.delete();
				}
				FileWriter writer = new FileWriter(returnConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlReturn);
				saida.close();
				writer.close();
			}

			// Takes the first alias that holds a key entry; if none does, alias keeps the last
			// alias enumerated, or stays empty when the keystore has no entries.
			String alias = "";
			Enumeration<String> aliasesEnum = ks.aliases();
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias)) {
					break;
				}
			}

			X509Certificate certificate = (X509Certificate) ks
					.getCertificate(alias);
			
			// The certificate and key both come from the alias chosen above, so the key matches
			// the certificate handed to the socket factory.
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias,
					senhaDoCertificadoDoCliente.toCharArray());
			
			// checkValidity compares against the current time; a certificate that is not yet valid
			// throws a different exception, which reaches the outer catch instead.
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				// Neste ponto o Certificado está Vencido.
				xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetConsSituacao>").append("<UF>").append(cCodUF).append("</UF>").append("<NomeUF>").append("TODOS").append("</NomeUF>").append("<cStat>").append("999").append("</cStat>").append("<xRetorno>").append("ERRO - Certificado Expirado!").append("</xRetorno>").append("</RetConsSituacao>").append("</retConsSit>");
				
				File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
				if ( returnConsulta.exists() && returnConsulta.isFile() ){
					returnConsulta.delete();
				}
				FileWriter writer = new FileWriter(returnConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlReturn);
				saida.close();
				writer.close();
			}

			// The factory receives the client certificate and key plus the trust-store file set
			// next, and is what the https connections below are built on.
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			
			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			
			// The proxy is configured only when the decoded flag is exactly "S"; the match is
			// case-sensitive.
			if ( UsaProxy.equals("S") ){
				socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
			}
			
			// Registering under "https" replaces the commons-httpclient handler for that scheme
			// for the rest of the JVM, so later https connections made through commons-httpclient
			// use the certificate-bearing factory.
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			Protocol.registerProtocol("https", protocol);
			
			String urlAdress = null;
			String pCodUF = null;
			
			// "all" mode: one retConsSit root wraps one RetConsSituacao per state, in the order of
			// the calls below.
			if ( UFConsult.equals("all") ){
				xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
				
				// Each call passes the state's numeric code, its endpoint and its abbreviation.
				// Several states share one endpoint, and the cUF sent in the request and header
				// tells that service which state is asked.
				consultaStatus("11", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RO");
				consultaStatus("12", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "AC");
				consultaStatus("13", new URL("https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2"), "AM");
				consultaStatus("14", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RR");
				consultaStatus("15", new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"), "PA");
				consultaStatus("16", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "AP");
				consultaStatus("17", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "TO");
				consultaStatus("21", new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"), "MA");
				consultaStatus("22", new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"), "PI");
				consultaStatus("23", new URL("https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2?wsdl"), "CE");
				consultaStatus("24", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RN");
				consultaStatus("25", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "PB");
				consultaStatus("26", new URL("https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2"), "PE");
				consultaStatus("27", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "AL");
				consultaStatus("28", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "SE");
				consultaStatus("29", new URL("https://nfe.sefaz.ba.gov.br/webservices/NfeStatusServico/NfeStatusServico.asmx"), "BA");
				consultaStatus("31", new URL("https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2"), "MG");
				consultaStatus("32", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "ES");
				consultaStatus("33", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RJ");
				consultaStatus("35", new URL("https://nfe.fazenda.sp.gov.br/ws/nfestatusservico2.asmx"), "SP");
				consultaStatus("41", new URL("https://nfe.fazenda.pr.gov.br/nfe/NFeStatusServico3?wsdl"), "PR");
				consultaStatus("42", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "SC");
				consultaStatus("43", new URL("https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "RS");
				consultaStatus("50", new URL("https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2"), "MS");
				consultaStatus("51", new URL("https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl"), "MT");
				consultaStatus("52", new URL("https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl"), "GO");
				consultaStatus("53", new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"), "DF");
				
				// Closing the root here is safe even when a state failed, because consultaStatus
				// catches its own errors and always appends a complete block.
				xmlReturn.append("</retConsSit>");

				File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
				if ( returnConsulta.exists() && returnConsulta.isFile() ){
					returnConsulta.delete();
				}
				FileWriter writer = new FileWriter(returnConsulta);
				PrintWriter saida = new PrintWriter(writer);
				saida.print(xmlReturn);
				saida.close();
				writer.close();				
				
				// Returning here keeps the single-state lookup below from running for "all".
				return;
			}
			
			// Exact, case-sensitive matches only. For "SP" the code becomes "35" with that state's
			// endpoint; an unknown value such as "sp" leaves both pCodUF and urlAdress null.
			if ( UFConsult.equals("RO") ){
				pCodUF = "11";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("AC") ){
				pCodUF = "12";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("AM") ){
				pCodUF = "13";
				urlAdress = "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2";
			}
			if ( UFConsult.equals("RR") ){
				pCodUF = "14";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("PA") ){
				pCodUF = "15";
				urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("AP") ){
				pCodUF = "16";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("TO") ){
				pCodUF = "17";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("MA") ){
				pCodUF = "21";
				urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("PI") ){
				pCodUF = "22";
				urlAdress = "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("CE") ){
				pCodUF = "23";
				urlAdress = "https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2?wsdl";
			}
			if ( UFConsult.equals("RN") ){
				pCodUF = "24";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("PB") ){
				pCodUF = "25";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("PE") ){
				pCodUF = "26";
				urlAdress = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2";
			}
			if ( UFConsult.equals("AL") ){
				pCodUF = "27";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("SE") ){
				pCodUF = "28";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("BA") ){
				pCodUF = "29";
				urlAdress = "https://nfe.sefaz.ba.gov.br/webservices/NfeStatusServico/NfeStatusServico.asmx";
			}
			if ( UFConsult.equals("MG") ){
				pCodUF = "31";
				urlAdress = "https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2";
			}
			if ( UFConsult.equals("ES") ){
				pCodUF = "32";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("RJ") ){
				pCodUF = "33";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("SP") ){
				pCodUF = "35";
				urlAdress = "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico2.asmx";
			}
			if ( UFConsult.equals("PR") ){
				pCodUF = "41";
				urlAdress = "https://nfe.fazenda.pr.gov.br/nfe/NFeStatusServico3?wsdl";
			}
			if ( UFConsult.equals("SC") ){
				pCodUF = "42";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("RS") ){
				pCodUF = "43";
				urlAdress = "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			if ( UFConsult.equals("MS") ){
				pCodUF = "50";
				urlAdress = "https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2";
			}
			if ( UFConsult.equals("MT") ){
				pCodUF = "51";
				urlAdress = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl";
			}
			if ( UFConsult.equals("GO") ){
				pCodUF = "52";
				urlAdress = "https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl";
			}
			if ( UFConsult.equals("DF") ){
				pCodUF = "53";
				urlAdress = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
			}
			
			// The root is opened before the URL is built. With an unknown state, new URL(null)
			// throws MalformedURLException, and the outer catch finds "<retConsSit" already in the
			// buffer, so it adds only its error block and the closing tag.
			xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			
			consultaStatus(pCodUF, new URL(urlAdress), UFConsult);
			
			xmlReturn.append("</retConsSit>");
			
			// Same output path and overwrite rule as the other writers.
			File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
			if ( returnConsulta.exists() && returnConsulta.isFile() ){
				returnConsulta.delete();
			}
			FileWriter writer = new FileWriter(returnConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlReturn);
			saida.close();
			writer.close();				
			
		} catch (Exception e) {
			// Any failure not handled above ends here. A cStat 999 block carrying the exception
			// text is appended after whatever the buffer already holds, opening retConsSit first
			// when nothing has opened it yet, and then the whole buffer is written out.
			if ( xmlReturn.indexOf("<retConsSit") < 0 ){
				xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			}
			// The ampersand is escaped first so that the "&lt;" produced next is not turned into
			// "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c".
			xmlReturn.append("<RetConsSituacao>").append("<UF>").append(UFConsult).append("</UF>").append("<NomeUF>").append("TODOS").append("</NomeUF>").append("<cStat>").append("999").append("</cStat>").append("<xRetorno>").append("ERRO - Parâmetros para Consulta Incorretos").append(e.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</xRetorno>").append("</RetConsSituacao>").append("</retConsSit>");
			
			File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
			if ( returnConsulta.exists() && returnConsulta.isFile() ){
				returnConsulta.delete();
			}
			FileWriter writer = new FileWriter(returnConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlReturn);
			saida.close();
			writer.close();
		}

	}

	/**
	 * Queries one state and appends exactly one RetConsSituacao block to xmlReturn, whether the
	 * call works or fails. It never throws, which lets the "all" loop in main go on to the next
	 * state after a failure.
	 */
	private static void consultaStatus(String codigoDoEstado,
			URL url, String NomeEstado) {
		
		try {
			StringBuilder xml = new StringBuilder();
			// Request body: environment type 1, the state code, and the STATUS service, in the
			// NF-e 3.10 layout. For example, code "35" gives <cUF>35</cUF>.
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<consStatServ versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<tpAmb>1</tpAmb>").append("<cUF>").append(codigoDoEstado).append("</cUF>").append("<xServ>STATUS</xServ>").append("</consStatServ>");
			
			// The request text is turned into an Axiom element so the stub can carry it as the raw
			// content of the NfeDadosMsg body.
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());
			
			NfeStatusServico2Stub.NfeDadosMsg dadosMsg = new NfeStatusServico2Stub.NfeDadosMsg();
			dadosMsg.setExtraElement(ome);

			// The SOAP header repeats the state code and declares data version 3.10, matching the
			// versao attribute of the body.
			NfeStatusServico2Stub.NfeCabecMsg nfeCabecMsg = new NfeStatusServico2Stub.NfeCabecMsg();
			nfeCabecMsg.setCUF(codigoDoEstado);
			nfeCabecMsg.setVersaoDados("3.10");

			NfeStatusServico2Stub.NfeCabecMsgE nfeCabecMsgE = new NfeStatusServico2Stub.NfeCabecMsgE();
			nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

			// A new stub is built for each state, pointed at that state's endpoint.
			NfeStatusServico2Stub stub = new NfeStatusServico2Stub(url.toString());

			NfeStatusServico2Stub.NfeStatusServicoNF2Result result = stub.nfeStatusServicoNF2(dadosMsg,nfeCabecMsgE);
			
			// The response element is serialized to text and parsed twice: once here for the
			// combined "cStat - xMotivo" string, and once below for the separate values.
			StatusServico = readXmlFromStringStatus(result.getExtraElement().toString());
			
			// The pair holds xMotivo first and the numeric cStat second.
			Pair<String, Integer> resultado = readXmlFromStringStatusPair(result.getExtraElement().toString());
			String ReturnString = resultado.first;
			Integer iReturnCode = resultado.second;

			// UF holds the numeric code, such as "35", and NomeUF the abbreviation, such as "SP".
			// The certificate error blocks in main put the abbreviation or "Todas" in UF instead.
			xmlReturn.append("<RetConsSituacao>").append("<UF>").append(codigoDoEstado).append("</UF>").append("<NomeUF>").append(NomeEstado).append("</NomeUF>").append("<cStat>").append(iReturnCode).append("</cStat>").append("<xRetorno>").append(ReturnString).append("</xRetorno>").append("</RetConsSituacao>");

		} catch (Exception e) {
			// The exception text is escaped in the same order as in main, & before <, so the block
			// stays well-formed XML.
			xmlReturn.append("<RetConsSituacao>").append("<UF>").append(codigoDoEstado).append("</UF>").append("<NomeUF>").append(NomeEstado).append("</NomeUF>").append("<cStat>").append(999).append("</cStat>").append("<xRetorno>").append("Não foi possivel conectar ao WEBSERVICE - ").append(e.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</xRetorno>").append("</RetConsSituacao>");
		}
	}
	
	/**
	 * Maps a type code to a param_N tag and returns that tag's text from the first
	 * ttDadosXMLLoader element. It returns null when the file is named "null", when there is no
	 * such element, when the type is outside 1 to 19, or when the tag is missing. On a read or
	 * parse error it appends an error block, writes the output file, and then returns null.
	 */
	public static String readXmlParam(File cArquivo, int iTipo) throws IOException {	

		try {
			
			// The check is on the file's name, so an argument whose last path segment is "null"
			// skips parsing and yields null.
			if ( !cArquivo.getName().equals("null") ){
				
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);
				
				// Merges adjacent text nodes, so the first child that getTagValue reads holds the
				// element's whole text.
				doc.getDocumentElement().normalize();
				
				NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");
				// Any type from 1 to 19 returns on the first element node found; a type outside
				// that range falls through every element and ends with null.
				for (int temp = 0; temp < nList.getLength(); temp++) {
						
						Node nNode = nList.item(temp);
						
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				
							Element eElement = (Element) nNode;
							
							// Cada tipo corresponde a uma tag param_N do arquivo de configuração
							switch ( iTipo ){
							
							case 1:
								return getTagValue("param_6", eElement);
							case 2:
								return getTagValue("param_7", eElement);
							case 3:
								return getTagValue("param_8", eElement);
							case 4:
								return getTagValue("param_3", eElement);
							case 5:
								return getTagValue("param_12", eElement);
							case 6:
								return getTagValue("param_11", eElement);
							case 7:
								return getTagValue("param_9", eElement);
							case 8:
								return getTagValue("param_4", eElement);
							case 9:
								return getTagValue("param_5", eElement);
							case 10:
								return getTagValue("param_1", eElement);
							case 11:
								return getTagValue("param_2", eElement);
							case 12:
								return getTagValue("param_10", eElement);
							case 13:
								return getTagValue("param_13", eElement);
							case 14:
								return getTagValue("param_14", eElement);
							case 15:
								return getTagValue("param_15", eElement);
							case 16:
								return getTagValue("param_16", eElement);
							case 17:
								return getTagValue("param_17", eElement);
							case 18:
								return getTagValue("param_18", eElement);
							case 19:
								return getTagValue("param_19", eElement);
						}
					}
				}
			}
	
			return null;
			
		} catch (Exception e ) {
			xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetConsSituacao>").append("<UF>").append("").append("</UF>").append("<NomeUF>").append("TODOS").append("</NomeUF>").append("<cStat>").append("999").append("</cStat>").append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Configuração do XML Loader - readXmlParam.").append("</xRetorno>").append("</RetConsSituacao>").append("</retConsSit>");
			
			File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
			if ( returnConsulta.exists() && returnConsulta.isFile() ){
				returnConsulta.delete();
			}
			FileWriter writer = new FileWriter(returnConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlReturn);
			saida.close();
			writer.close();
		}
		
		return null; 
	}
	
	/**
	 * Returns the value of the first child of the first sTag element found anywhere below
	 * eElement.
	 */
	private static String getTagValue(String sTag, Element eElement) throws IOException {
		String cRetorno = null;
		
		try {
			// getElementsByTagName searches all descendants, not only direct children, and takes
			// the first match in document order.
			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
			Node nValue = nlList.item(0);
			
			// For a text child this is its text. If the first child is an element, getNodeValue
			// gives null, so the result is null.
			cRetorno = nValue.getNodeValue();
			
		} catch ( Exception e ) {
			// Tag ausente ou vazia: retorna null
			cRetorno = null;
		}
		
		return cRetorno;
	}
	
	// Decodifica os parâmetros em Base64 e remove caracteres de controle
	public static void descriptoGrafaArquivo(String[] args) throws IOException  
	{
		// Each Cripto field must be non-null before this runs, because toString is called on every
		// one of them. Invalid Base64 makes the decoder throw, and main's outer catch handles
		// that.
		DeCriptohost = Base64Coder.decodeString(Criptohost.toString());
		DeCriptouser = Base64Coder.decodeString(Criptouser.toString());
		DeCriptopassword = Base64Coder.decodeString(Criptopassword.toString());
		DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml.toString());
		DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif.toString());
		DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif.toString());
		DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert.toString());
		DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro.toString());
		DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf.toString());
		DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo.toString());
		DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo.toString());
		DeCriptoTipoMail = Base64Coder.decodeString(CriptoTipoMail.toString());
		DeCriptoUsaProxy = Base64Coder.decodeString(CriptoUsaProxy.toString());
		DeCriptoServerProxy = Base64Coder.decodeString(CriptoServerProxy.toString());
		DeCriptoPortaProxy = Base64Coder.decodeString(CriptoPortaProxy.toString());
		DeCriptoUserProxy = Base64Coder.decodeString(CriptoUserProxy.toString());
		DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy.toString());
		
		// \p{Cc} matches U+0000 to U+001F and U+007F to U+009F, so tabs, carriage returns and line
		// feeds left by the decode are removed along with NUL bytes.
		DeCriptohost = DeCriptohost.replaceAll("\\p{Cc}", "");
		DeCriptouser = DeCriptouser.replaceAll("\\p{Cc}", "");
		DeCriptopassword = DeCriptopassword.replaceAll("\\p{Cc}", "");
		DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", "");
		DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("\\p{Cc}", "");
		DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
		DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
		DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("\\p{Cc}", "");
		DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("\\p{Cc}", "");
		DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("\\p{Cc}", "");
		DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("\\p{Cc}", "");
		DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("\\p{Cc}", "");
		DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("\\p{Cc}", "");
		DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("\\p{Cc}", "");
		DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("\\p{Cc}", "");
		DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("\\p{Cc}", "");
		DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");
		
		// After that, the literal text "&#0;" is removed as well. It is made of ordinary
		// characters, so the control-character pass above leaves it in place.
		DeCriptohost = DeCriptohost.replaceAll("&#0;", "");
		DeCriptouser = DeCriptouser.replaceAll("&#0;", "");
		DeCriptopassword = DeCriptopassword.replaceAll("&#0;", "");
		DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("&#0;", "");
		DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("&#0;", "");
		DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
		DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");
		DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("&#0;", "");
		DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("&#0;", "");
		DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("&#0;", "");
		DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("&#0;", "");
		DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("&#0;", "");
		DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("&#0;", "");
		DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("&#0;", "");
		DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("&#0;", "");
		DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("&#0;", "");
		DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");
	}
	
	/**
	 * Parses the service response and returns "cStat - xMotivo". On a parse failure it writes an
	 * error block and the buffer to the output file, then returns an empty string.
	 */
	private static String readXmlFromStringStatus(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
		String cStatus = null;
		String cMotivo = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		try {
			// This parser feature rejects any document that contains a DOCTYPE declaration, so
			// such a response goes to the error branch.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Leading and trailing whitespace is trimmed before parsing, and the text is encoded
			// as UTF-8 bytes for the byte stream.
			Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
			
			// If several retConsStatServ elements are present, the last one's values win, since
			// each pass overwrites both variables.
			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
			for ( int temp = 0; temp < nlConsulta.getLength(); temp++ ){
				
				Node nNode = nlConsulta.item(temp);
				if ( nNode.getNodeType() == Node.ELEMENT_NODE ) {
					Element eElement = (Element) nNode;
					
					cStatus = getTagValue("cStat", eElement);
					cMotivo = getTagValue("xMotivo", eElement);
				}
			}
			
			// String concatenation turns missing values into the text "null". cStat "123" with
			// xMotivo "X" gives "123 - X", and no retConsStatServ at all gives "null - null".
			cStatus = cStatus + " - " + cMotivo;
			
			return cStatus;
			
		} catch ( Exception e ) {
			xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetConsSituacao>").append("<UF>").append("").append("</UF>").append("<NomeUF>").append("TODOS").append("</NomeUF>").append("<cStat>").append("999").append("</cStat>").append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>").append("</RetConsSituacao>").append("</retConsSit>");
			
			File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
			if ( returnConsulta.exists() && returnConsulta.isFile() ){
				returnConsulta.delete();
			}
			FileWriter writer = new FileWriter(returnConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlReturn);
			saida.close();
			writer.close();
			
			return "";
		}
	}
	
	/**
	 * Same parse as readXmlFromStringStatus, but returns xMotivo and cStat separately, with cStat
	 * as an Integer. On failure it writes the same error block and returns null.
	 */
	public static Pair<String, Integer> readXmlFromStringStatusPair(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
		Integer pStatus = null;
		String cMotivo = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
			
			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
			for ( int temp = 0; temp < nlConsulta.getLength(); temp++ ){
				
				Node nNode = nlConsulta.item(temp);
				if ( nNode.getNodeType() == Node.ELEMENT_NODE ) {
					Element eElement = (Element) nNode;
					
					// The text is parsed as a long and then cast to int, so "123" becomes 123. A
					// missing or non-numeric cStat throws and goes to the catch, and values beyond
					// the int range keep only their low 32 bits.
					pStatus = (int) Long.parseLong(getTagValue("cStat", eElement));
					
					cMotivo = getTagValue("xMotivo", eElement);
				}
			}
			
			// When no retConsStatServ element exists, both parts of the pair are null.
			return new Pair<String, Integer>(cMotivo, pStatus);
			
		} catch ( Exception e ) {
			xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetConsSituacao>").append("<UF>").append("").append("</UF>").append("<NomeUF>").append("TODOS").append("</NomeUF>").append("<cStat>").append("999").append("</cStat>").append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>").append("</RetConsSituacao>").append("</retConsSit>");
			
			File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
			if ( returnConsulta.exists() && returnConsulta.isFile() ){
				returnConsulta.delete();
			}
			FileWriter writer = new FileWriter(returnConsulta);
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xmlReturn);
			saida.close();
			writer.close();
			// Callers receive null here, not a pair, so reading first or second from the result
			// throws; in consultaStatus that lands in its own catch.
			return null;
		}
	}
}
