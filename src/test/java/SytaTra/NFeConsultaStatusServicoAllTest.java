/*
 * Runs the status-query program end to end, as its caller would. Each test writes a loader XML
 * whose param values are Base64 text to a file in a new temporary folder. It then calls main with
 * a UF code, that file, the folder and the base name "resultado", and reads resultado.xml back
 * from the same folder. Assertions compare the returned retConsSit text whole or by prefix, so
 * they pin the exact header, element order and error wording that main must write. The client
 * keystores, configuration folders and proxy log under stubs/run are shared by every test.
 */
package SytaTra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cada teste roda main como o sistema chamador: argumentos, arquivo de configuração e o XML de
 * resultado lido de volta. Precisa do que stubs/iniciar.sh prepara e inicia.
 */
public class NFeConsultaStatusServicoAllTest {
	/**
	 * This is resolved against the working directory, so the tests must run from the folder that
	 * holds stubs.
	 */
	static final File RUN = new File("stubs/run").getAbsoluteFile();
	static final String CLIENTE = new File(RUN, "cliente.p12").getPath();
	static final String CONF = new File(RUN, "conf").getPath();
	static final String SENHA_CLIENTE = "cliente123";
	/**
	 * The header is compared character for character, including the single-quoted declaration and
	 * the namespace, so any change in how main writes it breaks every test.
	 */
	static final String INICIO = "<?xml version='1.0' encoding='ISO-8859-1'?><retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">";
	static final String SP_EM_OPERACAO = "<RetConsSituacao><UF>35</UF><NomeUF>SP</NomeUF><cStat>107</cStat><xRetorno>Serviço em Operação</xRetorno></RetConsSituacao>";
	/**
	 * The closing tags are left off because the error text after the dash varies with the failure,
	 * so this constant is only used with contains or startsWith.
	 */
	static final String SP_SEM_CONEXAO = "<RetConsSituacao><UF>35</UF><NomeUF>SP</NomeUF><cStat>999</cStat><xRetorno>Não foi possivel conectar ao WEBSERVICE - ";

	/**
	 * TemporaryFolder gives each test a new empty folder and deletes it afterwards, so a
	 * resultado.xml left by one test cannot be read by another.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	// Valores de param_1 a param_19, na ordem em que readXmlParam os lê, em Base64.
	private String configuracao(String certificado, String senha, String pastaConf, String usaProxy, String senhaProxy) {
		String saida = pasta.getRoot().getPath();
		String[] valores = { "1", "1", saida, saida, pastaConf, "localhost", "usuario", "senha", certificado, "-",
				senha, "A1", "-", "N", usaProxy, "127.0.0.1", "8899", "nfe", senhaProxy };
		StringBuilder xml = new StringBuilder("<ttDadosXMLLoader>");
		for (int i = 0; i < valores.length; i++) {
			// Each value is encoded as UTF-8 and then as Base64; for example, the first value "1"
			// becomes <param_1>MQ==</param_1>.
			xml.append("<param_" + (i + 1) + ">").append(Base64.getEncoder().encodeToString(valores[i].getBytes(UTF_8))).append("</param_" + (i + 1) + ">");
		}
		return xml.append("</ttDadosXMLLoader>").toString();
	}

	private String consulta(String uf, String conteudoConfiguracao) throws Exception {
		File configuracao = pasta.newFile();
		Files.writeString(configuracao.toPath(), conteudoConfiguracao);
		// main runs inside the test JVM, so it has to return without ending the process for the
		// result file to be read on the next line.
		NFeConsultaStatusServicoAll.main(new String[] { uf, configuracao.getPath(), pasta.getRoot().getPath(), "resultado" });
		// If the file is missing, readString throws, and the test errors out instead of failing an
		// assertion.
		return Files.readString(new File(pasta.getRoot(), "resultado.xml").toPath());
	}

	@Test
	public void consultaUmaUF() throws Exception {
		// A senha traz um caractere de controle e "&#0;", que a decodificação remove.
		String resultado = consulta("SP", configuracao(CLIENTE, SENHA_CLIENTE + "&#0;\n", CONF, "N", "-"));
		assertEquals(INICIO + SP_EM_OPERACAO + "</retConsSit>", resultado);
	}

	@Test
	public void consultaTodasAsUFsNaOrdemDoMain() throws Exception {
		// The lowercase "all" asks for every UF in a single result file.
		String resultado = consulta("all", configuracao(CLIENTE, SENHA_CLIENTE, CONF, "N", "-"));
		List<String> blocos = new ArrayList<String>();
		// The regex captures the code, abbreviation and cStat of each block in document order, so
		// the comparison below checks the order of the UFs as well as their presence.
		Matcher bloco = Pattern.compile("<UF>(\\d+)</UF><NomeUF>(\\w+)</NomeUF><cStat>(\\d+)</cStat>").matcher(resultado);
		while (bloco.find()) {
			blocos.add(bloco.group(1) + " " + bloco.group(2) + " " + bloco.group(3));
		}
		// O substituto responde 108 para a UF 43, que stubs/iniciar.sh deixa paralisada.
		assertEquals("[11 RO 107, 12 AC 107, 13 AM 107, 14 RR 107, 15 PA 107, 16 AP 107, 17 TO 107, 21 MA 107, 22 PI 107, "
				+ "23 CE 107, 24 RN 107, 25 PB 107, 26 PE 107, 27 AL 107, 28 SE 107, 29 BA 107, 31 MG 107, 32 ES 107, 33 RJ 107, "
				+ "35 SP 107, 41 PR 107, 42 SC 107, 43 RS 108, 50 MS 107, 51 MT 107, 52 GO 107, 53 DF 107]", blocos.toString());
		// This checks the xRetorno text, which the regex above does not capture.
		assertTrue(resultado.contains("<NomeUF>RS</NomeUF><cStat>108</cStat><xRetorno>Serviço Paralisado Momentaneamente</xRetorno>"));
	}

	@Test
	public void consultaPeloProxyComUsuarioESenha() throws Exception {
		File log = new File(RUN, "tinyproxy.log");
		// Only text appended after this length is searched, so connections logged by earlier runs
		// cannot satisfy the check.
		long tamanhoAntes = log.length();
		assertEquals(INICIO + SP_EM_OPERACAO + "</retConsSit>", consulta("SP", configuracao(CLIENTE, SENHA_CLIENTE, CONF, "S", "proxy123")));
		String novoNoLog = new String(Files.readAllBytes(log.toPath()), UTF_8).substring((int) tamanhoAntes);
		assertTrue(novoNoLog.contains("Established connection to host \"nfe.fazenda.sp.gov.br\""));

		// A rejected proxy password must not escape main as an exception; it must end up as the SP
		// block with cStat 999.
		assertTrue(consulta("SP", configuracao(CLIENTE, SENHA_CLIENTE, CONF, "S", "errada")).contains(SP_SEM_CONEXAO));
	}

	@Test
	public void senhaDoCertificadoErrada() throws Exception {
		String resultado = consulta("SP", configuracao(CLIENTE, "errada", CONF, "N", "-"));
		assertTrue(resultado.startsWith(INICIO + "<RetConsSituacao><UF>SP</UF><NomeUF>TODOS</NomeUF><cStat>999</cStat>"
				+ "<xRetorno>ERRO - Senha do Certificado Digital esta incorreta ou Certificado inválido.</xRetorno>"));
	}

	@Test
	public void certificadoExpirado() throws Exception {
		String resultado = consulta("SP", configuracao(new File(RUN, "cliente-expirado.p12").getPath(), SENHA_CLIENTE, CONF, "N", "-"));
		assertTrue(resultado.startsWith(INICIO + "<RetConsSituacao><UF>SP</UF><NomeUF>TODOS</NomeUF><cStat>999</cStat>"
				+ "<xRetorno>ERRO - Certificado Expirado!</xRetorno>"));
	}

	@Test
	public void configuracaoQueNaoEXml() throws Exception {
		String resultado = consulta("SP", "isto não é XML");
		// Here UF is empty, unlike the other error cases, where it repeats the UF argument.
		assertTrue(resultado.startsWith(INICIO + "<RetConsSituacao><UF></UF><NomeUF>TODOS</NomeUF><cStat>999</cStat>"
				+ "<xRetorno>ERRO - Erro na leitura do arquivo de Configuração do XML Loader - readXmlParam.</xRetorno>"));

		// Um valor vazio falha antes de retConsSit ser aberto; o bloco de erro ainda fica dentro dele.
		resultado = consulta("SP", configuracao(CLIENTE, SENHA_CLIENTE, CONF, "N", "-").replaceAll("<param_6>[^<]*</param_6>", "<param_6></param_6>"));
		assertTrue(resultado.startsWith(INICIO + "<RetConsSituacao><UF>SP</UF><NomeUF>TODOS</NomeUF><cStat>999</cStat>"
				+ "<xRetorno>ERRO - Parâmetros para Consulta Incorretos"));
	}

	@Test
	public void ufDesconhecida() throws Exception {
		String resultado = consulta("XX", configuracao(CLIENTE, SENHA_CLIENTE, CONF, "N", "-"));
		// An unknown code yields the same message prefix as an empty parameter, so this check
		// cannot tell the two causes apart.
		assertTrue(resultado.startsWith(INICIO + "<RetConsSituacao><UF>XX</UF><NomeUF>TODOS</NomeUF><cStat>999</cStat>"
				+ "<xRetorno>ERRO - Parâmetros para Consulta Incorretos"));
	}

	@Test
	public void servidorForaDoCacerts() throws Exception {
		// The only change is that param_5 points at another configuration folder; with it, the
		// server must be unreachable and SP must get the connection-error block.
		String resultado = consulta("SP", configuracao(CLIENTE, SENHA_CLIENTE, new File(RUN, "conf-sem-servidor").getPath(), "N", "-"));
		assertTrue(resultado.startsWith(INICIO + SP_SEM_CONEXAO));
	}
}
