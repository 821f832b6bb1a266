/*
 * Runs the compiled backup program end to end as a child process and checks its effects on the
 * local machine. Each test builds a PHP config with config, which also deletes earlier uploads
 * under that name, and then calls executa. executa writes the config into one folder, starts the
 * program with a chosen backup server and environment, and returns its combined output. The tests
 * then check the printed messages, the compressed dump under /home/wd, and that no temporary dump
 * is left in /tmp.
 */
package midatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Testa o backup online de ponta a ponta (precisa de root e do ambiente de src/test/ambiente.sh):
 * MariaDB local, e o servidor SSH local como servidor de backup, com o usuário wd.
 */
public class MidaTroTest {

    /**
     * Candidate folders for inc/config.inc.php; executa clears all of them before each run.
     */
    private static final String[] CONFIGS = {"/var/www/academico", "/var/www/html/academico",
        "/var/www/webdiario", "/var/www/html/webdiario"};

    /**
     * Escreve o arquivo de configuração em pasta/inc e roda o programa, com as variáveis de ambiente e o servidor de
     * backup dados. Devolve o que ele imprimiu e cada senha vista na lista de processos enquanto ele rodava.
     */
    private static String executa(String pasta, String config, String ambiente, String servidor) throws Exception {
        // Deleting every candidate config leaves only the one written for this test, so a stale
        // file from an earlier test cannot be picked up.
        for (String c : CONFIGS) {
            new File(c + "/inc/config.inc.php").delete();
        }
        new File(pasta + "/inc").mkdirs();
        Files.writeString(new File(pasta + "/inc/config.inc.php").toPath(), config);
        // The program runs in the background and $! is its PID; while kill -0 succeeds, every
        // process command line is scanned for the two passwords. The bracket in each pattern keeps
        // grep from matching its own command line. Any hit is printed into the returned output.
        return shell(ambiente + " " + System.getProperty("java.home") + "/bin/java -DservidorBackup=" + servidor
                + " -cp target/classes midatro.MidaTro & while kill -0 $! 2>/dev/null; do cat /proc/[0-9]*/cmdline"
                + " 2>/dev/null | tr '\\0' '\\n' | grep -o -e 'senha[w]d' -e 'SSH_PASSWORD_PLACEHOLDE[R]'; done");
    }

    /** Configuração do WebDiario; sem a linha MY_PORT quando porta é null. Apaga backups antigos de nome. */
    private static String config(String usuario, String senha, String porta, String nome) throws Exception {
        // Removes earlier uploads under this name, so arquivoEnviado sees only this run's file.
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
        // Merging stderr into stdout puts error messages in the returned text, and reading to end
        // of stream before waitFor collects all output up to exit.
        Process p = new ProcessBuilder("/bin/sh", "-c", c).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return saida;
    }

    /** O arquivo compactado que chegou em ~wd/nome, ou null. */
    private static File arquivoEnviado(String nome) {
        File[] arquivos = new File("/home/wd/" + nome).listFiles(
                (d, n) -> n.startsWith("wd-" + nome + "-") && n.endsWith(".sql.7z"));
        // listFiles returns null when the folder does not exist, so a missing folder and an empty
        // one both give null.
        return arquivos == null || arquivos.length == 0 ? null : arquivos[0];
    }

    @Test
    public void backupCompletoChegaAoServidor() throws Exception {
        String saida = executa("/var/www/academico", config("wd", "senhawd", "3306", "TESTECOMPLETO"), "", "127.0.0.1");
        // (?s) lets .* span lines, so the trimmed output must end in a line like "Fim do Backup
        // 2-3!".
        assertTrue(saida, saida.trim().matches("(?s).*\\nFim do Backup [0-9-]+!"));
        assertFalse(saida, saida.contains("senhawd") || saida.contains("SSH_PASSWORD_PLACEHOLDER"));
        File arquivo = arquivoEnviado("TESTECOMPLETO");
        assertNotNull(saida, arquivo);
        String dump = shell("7zr e -so " + arquivo);
        assertTrue(dump, dump.contains("'Ana Souza'") && dump.contains("'Carla Dias'"));
        // find prints nothing when no temporary dump of this name remains in /tmp.
        assertEquals("", shell("find /tmp -name 'wd-TESTECOMPLETO*'"));
    }

    @Test
    public void senhaVaziaNaUltimaPastaProcurada() throws Exception {
        String saida = executa("/var/www/html/webdiario", config("wdsemsenha", "", "3306", "TESTESEMSENHA"),
                "", "127.0.0.1");
        assertTrue(saida, saida.contains("Fim do Backup"));
        assertNotNull(saida, arquivoEnviado("TESTESEMSENHA"));
    }

    @Test
    public void configuracaoSemPortaNaoEnviaNada() throws Exception {
        // Without MY_PORT the program must report a config error, and no upload folder may appear.
        String saida = executa("/var/www/academico", config("wd", "senhawd", null, "TESTESEMPORTA"), "", "127.0.0.1");
        assertTrue(saida, saida.contains("Problema ao recuperar dados do arquivo de configuração"));
        assertFalse(new File("/home/wd/TESTESEMPORTA").exists());
    }

    @Test
    public void senhaErradaDoBanco() throws Exception {
        String saida = executa("/var/www/academico", config("wd", "errada", "3306", "TESTESENHAERRADA"),
                "", "127.0.0.1");
        assertTrue(saida, saida.contains("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php"));
    }

    @Test
    public void servidorDeChaveDesconhecidaNaoRecebeNadaNemFicaDump() throws Exception {
        // Same local SSH server reached by name instead of address; the upload must fail, leaving
        // nothing on the server and no dump in /tmp.
        String saida = executa("/var/www/academico", config("wd", "senhawd", "3306", "TESTECHAVE"), "", "localhost");
        assertTrue(saida, saida.contains("Erro ao efetuar upload"));
        assertFalse(new File("/home/wd/TESTECHAVE").exists());
        assertEquals("", shell("find /tmp -name 'wd-TESTECHAVE*'"));
    }

    @Test
    public void senhaSshDaVariavelDeAmbiente() throws Exception {
        // The prefix sets SENHA_SSH only for the program's process; with a wrong value the upload
        // must fail.
        String saida = executa("/var/www/academico", config("wd", "senhawd", "3306", "TESTESENHASSH"),
                "SENHA_SSH=errada", "127.0.0.1");
        assertTrue(saida, saida.contains("Erro ao efetuar upload"));
    }
}
