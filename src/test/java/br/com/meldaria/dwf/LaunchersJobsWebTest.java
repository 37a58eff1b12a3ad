package br.com.meldaria.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.dwf.WebServer.Resposta;
import br.com.meldaria.modulemgr.ModuleMgr;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lançadores HTML5/Flex, includes, abertura de tela por link e licença; ações agendadas do módulo
 * iniciado na subida; no programa web do Jetty embutido.
 */
public class LaunchersJobsWebTest {
	private static Cliente sup = new Cliente();

	@BeforeClass
	public static void sobe() throws Exception {
		WebServer.start();
		assertEquals(200, sup.abreSessao("SUP", "mge").status);
	}

	private static Resposta get(String caminho) throws Exception {
		return ArquivosI18nWebTest.envia(sup, caminho, null, null);
	}

	/** LauncherApplicationUtil não carrega (System.getProperty("") no bloco estático, strings ocultas). */
	private static void paraNoLauncherApplicationUtil(String erro) {
		assertTrue(erro, erro.contains("key can&apos;t be empty") || erro.contains("key can't be empty")
				|| erro.contains("Could not initialize class br.com.meldaria.dwf.controller.servlet.LauncherApplicationUtil"));
	}

	@Test
	public void lancadores() throws Exception {
		Resposta r = get("/exemplo.html5?resourceID=br.com.meldaria.exemplo");
		assertEquals(500, r.status);
		paraNoLauncherApplicationUtil(r.corpo);
		// Flex: navegador comum depois da data limite do Flex vai para o aviso de bloqueio
		r = get("/exemplo.flex?resourceID=br.com.meldaria.exemplo");
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("/mge/AvisoBloqueioFlex.html"));
		assertTrue(get("/AvisoBloqueioFlex.html").corpo.contains("As telas Flex est&atilde;o bloqueadas neste navegador"));
		r = ArquivosI18nWebTest.envia(sup, "/launcherIncludes.mge", "text/xml", "<includes><include file=\"x.js\"/></includes>".getBytes(StandardCharsets.UTF_8));
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").contains("/mge/errorSAS.jsp?e="));
		paraNoLauncherApplicationUtil(java.net.URLDecoder.decode(r.header("Location"), "UTF-8"));
		r = get(r.header("Location").replaceAll(".*/mge", ""));
		assertEquals(200, r.status);
		paraNoLauncherApplicationUtil(r.corpo);
		assertTrue(get("/errorSAS.jsp?e=%3Cb%3Ex%3C%2Fb%3E").corpo.contains("<p id=\"erro\">&lt;b&gt;x&lt;/b&gt;</p>"));
		// sem sessão: login
		assertTrue(ArquivosI18nWebTest.envia(new Cliente(), "/exemplo.html5", null, null).header("Location").endsWith("/mge/gotoLogin.html"));
		// licença: o servidor de licenças (SASComm) recusa o recurso
		r = ArquivosI18nWebTest.envia(sup, "/service.sbr?serviceName=PesquisaSP.getCriteriaFields&entityName=Parceiro&resourceID=br.com.meldaria.core.cad.parceiro",
				"text/xml", "<serviceRequest><requestBody/></serviceRequest>".getBytes(StandardCharsets.UTF_8));
		assertTrue(r.corpo, new String(r.corpo.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).contains("status=\"0\"><statusMessage>Acesso negado pelo servidor de licenças."));
	}

	@Test
	public void abreTelaPorLink() throws Exception {
		// guarda o id da sessão OS e encaminha para /carregar.scmd?cmd=carregarTela
		Resposta r = get("/initSessionOs.mge?id=OS123&idTela=3000");
		assertEquals(200, r.status);
		assertTrue(r.corpo, r.corpo.contains("box-screen_3000"));
		assertEquals("OS123", sessaoMge().getAttribute("br.com.meldaria.dwf.viewidSessionOS"));
		// sem id: a ServletException "Parametro requerido inválido." chega ao contêiner; nada muda
		assertEquals(500, get("/initSessionOs.mge?idTela=1").status);
		assertEquals("OS123", sessaoMge().getAttribute("br.com.meldaria.dwf.viewidSessionOS"));
	}

	private static javax.servlet.http.HttpSession sessaoMge() {
		return ModuleMgr.getSingleton().getMgeSession(sup.jsessionid.replaceAll("\\..*", "")).getMgeSession();
	}

	private static String estatistica() throws Exception {
		return ServicosWebTest.servico(sup, "DefaultCrudSP.find", "<entity name=\"EstatisticasJob\"><criterio nome=\"ID\" valor=\"6001\"/></entity>");
	}

	private static String execucoes() throws Exception {
		String r = ServicosWebTest.servico(sup, "DefaultCrudSP.find", "<entity name=\"ParametroSistema\"><criterio nome=\"CHAVE\" valor=\"exemplo.job.execucoes\"/></entity>");
		return r.replaceAll("(?s).*<campo nome=\"INTEIRO\">([^<]*)</campo>.*", "$1");
	}

	@Test
	public void acaoAgendadaRecusadaPeloPortaoEAtrasDele() throws Exception {
		// agendada na subida (BootModuleContextListener): a execução é recusada pelo portão de autorização
		String est = estatistica();
		for (int i = 0; i < 75 && !est.contains("<campo nome=\"STATUSEXEC\">E</campo>"); i++) {
			Thread.sleep(1000);
			est = estatistica();
		}
		assertTrue(est, est.contains("<campo nome=\"TIPJOB\">U</campo>") && est.contains("<campo nome=\"QTDFALHAS\">1</campo>")
				&& est.contains("Esta ação agendada exige autorização pelo administrador do sistema!"));
		assertTrue(ServicosWebTest.servico(sup, "DefaultCrudSP.find", "<entity name=\"AvisoSistema\"/>").contains("ACAO_AGENDADA_SA@jdbc:h2:mem:mgeweb:job:6001"));
		assertEquals("0", execucoes());

		// atrás do portão: a mesma ação, carregada pelo ambiente do agendador, sem o tipo de autorização
		SchedulerRuntime sr = SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName());
		assertNotNull(sr);
		Field f = SchedulerRuntime.class.getDeclaredField("delegation");
		f.setAccessible(true);
		SchedulerRuntimeDelegation.Environment env = ((SchedulerRuntimeDelegation) f.get(sr)).getEnvironment();
		JobMetadata jmd = env.loadJob("6001");
		assertEquals("job", jmd.getTypeAuthorization());
		jmd.setTypeAuthorization(null);
		SchedulerRuntimeDelegation atras = new SchedulerRuntimeDelegation();
		atras.setEnvironment((SchedulerRuntimeDelegation.Environment) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { SchedulerRuntimeDelegation.Environment.class }, (p, m, a) -> {
					if ("loadJobs".equals(m.getName())) {
						return Collections.singletonList(jmd);
					}
					try {
						return m.invoke(env, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		try {
			SchedulerRuntime.create("exemplo.atrasDoPortao", atras, SchedulerRuntime.Locale.PT_BR, "exemplo");
			String n = execucoes();
			for (int i = 0; i < 50 && !"1".equals(n); i++) {
				Thread.sleep(100);
				n = execucoes();
			}
			assertEquals("1", n);
		} finally {
			SchedulerRuntime.stop("exemplo.atrasDoPortao");
		}
	}
}
