package midatro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Testa o backup online de ponta a ponta (precisa de root e do ambiente de src/test/ambiente.sh):
 * MariaDB local, e o servidor SSH local como servidor de backup, com o usuário wd.
 */
public class MidaTroTest {

    private static final String[] CONFIGS = {"/var/www/academico", "/var/www/html/academico",
        "/var/www/webdiario", "/var/www/html/webdiario"};

    /** Escreve o arquivo de configuração em pasta/inc, roda o backup e devolve o que foi impresso. */
    private static String executa(String pasta, String config) throws Exception {
        for (String c : CONFIGS) {
            new File(c + "/inc/config.inc.php").delete();
        }
        new File(pasta + "/inc").mkdirs();
        Files.writeString(new File(pasta + "/inc/config.inc.php").toPath(), config);
        System.setProperty("servidorBackup", "127.0.0.1");
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida, true, "UTF-8"));
        try {
            MidaTro.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        return saida.toString("UTF-8");
    }

    /** Configuração do WebDiario; sem a linha MY_PORT quando porta é null. Apaga backups antigos de nome. */
    private static String config(String usuario, String senha, String porta, String nome) throws Exception {
        shell("rm -rf /home/wd/" + nome);
        return "<?php\n"
                + "define(\"MY_USER\", '" + usuario + "', true);\n"
                + "define(\"MY_PASS\", '" + senha + "', true);\n"
                + "define(\"MY_DB\", 'escola', true);\n"
                + "define(\"MY_HOST\", 'localhost', true);\n"
                + (porta == null ? "" : "define(\"MY_PORT\", '" + porta + "', true);\n")
                + "$DB2_DB = '" + nome + "';\n";
    }

    private static String shell(String c) throws Exception {
        Process p = new ProcessBuilder("/bin/sh", "-c", c).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return saida;
    }

    /** O arquivo compactado que chegou em ~wd/nome, ou null. */
    private static File arquivoEnviado(String nome) {
        File[] arquivos = new File("/home/wd/" + nome).listFiles(
                (d, n) -> n.startsWith("wd-" + nome + "-") && n.endsWith(".sql.7z"));
        return arquivos == null || arquivos.length == 0 ? null : arquivos[0];
    }

    @Test
    public void backupCompletoChegaAoServidor() throws Exception {
        String saida = executa("/var/www/academico", config("wd", "senhawd", "3306", "TESTECOMPLETO"));
        assertTrue(saida, saida.trim().matches("(?s).*\\nFim do Backup [0-9-]+!"));
        File arquivo = arquivoEnviado("TESTECOMPLETO");
        assertNotNull(saida, arquivo);
        String dump = shell("7zr e -so " + arquivo);
        assertTrue(dump, dump.contains("'Ana Souza'") && dump.contains("'Carla Dias'"));
        assertFalse(new File("/tmp/wd-TESTECOMPLETO.sql").exists());
    }

    @Test
    public void senhaVaziaNaUltimaPastaProcurada() throws Exception {
        String saida = executa("/var/www/html/webdiario", config("wdsemsenha", "", "3306", "TESTESEMSENHA"));
        assertTrue(saida, saida.contains("Fim do Backup"));
        assertNotNull(saida, arquivoEnviado("TESTESEMSENHA"));
    }

    @Test
    public void configuracaoSemPortaNaoEnviaNada() throws Exception {
        String saida = executa("/var/www/academico", config("wd", "senhawd", null, "TESTESEMPORTA"));
        assertTrue(saida, saida.contains("Problema ao recuperar dados do arquivo de configuração"));
        assertFalse(new File("/home/wd/TESTESEMPORTA").exists());
    }

    @Test
    public void senhaErradaDoBanco() throws Exception {
        String saida = executa("/var/www/academico", config("wd", "errada", "3306", "TESTESENHAERRADA"));
        assertTrue(saida, saida.contains("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php"));
    }
}
