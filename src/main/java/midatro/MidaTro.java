/*
 * Backs up a MySQL database to a remote host over SSH. It picks the first of four candidate config
 * paths that exists, falling back to the last one, and checks that sshpass and p7zip are installed
 * and that the backup host answers a ping. It then reads connection values from the config lines,
 * dumps the database into a new temp directory and compresses the dump with 7zr. Next it creates a
 * per-database folder remotely and copies the archive there, passing every password to comando as
 * an environment variable. Any failure prints the message, deletes both temp files and exits with
 * status 1.
 */
package midatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lida com backup online do sistema WebDiario, guardando o banco de dados.
 *
 */
public class MidaTro {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // These start empty so the later check can detect keys missing from the config file.
        String usuario = "";
        String senha = "";
        String db = "";
        String host = "";
        String port = "";
        String dbWebdiario = "";
        String dirAcademico = "academico";
        String dirWebdiario = "webdiario";
        String arquivoConfigAcademico = "/var/www/"+dirAcademico+"/inc/config.inc.php";
        String arquivoConfigHtmlAcademico = "/var/www/html/"+dirAcademico+"/inc/config.inc.php";
        String arquivoConfigWebdiario = "/var/www/"+dirWebdiario+"/inc/config.inc.php";
        String arquivoConfigHtmlWebdiario = "/var/www/html/"+dirWebdiario+"/inc/config.inc.php";
        // The host and SSH user can be overridden with -D system properties; the SSH password
        // comes from the SENHA_SSH environment variable.
        String servidorBackup = System.getProperty("servidorBackup", "192.168.6.163");
        String diretorioBackup = "~";
        // Single-letter fields are not zero-padded, so hour 9 and minute 5 end the stamp with
        // -9-5; the stamp goes into the archive name and the final message.
        SimpleDateFormat df = new SimpleDateFormat("y-M-d-H-m");
        String horario = df.format(new Date());
        String arquivoSQL = "";
        String arquivo7z = "";
        String usuarioSSH = System.getProperty("usuarioSSH", "wd");
        String senhaSSH = System.getenv().getOrDefault("SENHA_SSH", "SSH_PASSWORD_PLACEHOLDER");
        File f = new File(arquivoConfigAcademico);
        try {
            //Verifica se existe o arquivo de configuração
            if (!f.getAbsoluteFile().exists()) {
                // Each fallback is tried only when the previous path is missing; if none exists, f
                // keeps the last path and readFile throws below.
                f = new File(arquivoConfigHtmlAcademico);
            }
            if (!f.getAbsoluteFile().exists()) {
                f = new File(arquivoConfigWebdiario);
            }
            if (!f.getAbsoluteFile().exists()) {
                f = new File(arquivoConfigHtmlWebdiario);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //Verifica se possui pacote sshpass
            if (comando("dpkg --get-selections | grep sshpass") > 0) {
                throw new Exception("Pacote 'sshpass' não está instalado, favor instalar com o comando sudo apt-get install sshpass");
            }
            //Verifica se possui pacote 7z
            if (comando("dpkg --get-selections | grep p7zip") > 0) {
                throw new Exception("Pacote 'p7zip' não está instalado, favor instalar com o comando sudo apt-get install p7zip");
            }

            //Verifica se o servidor de backup responde
            if(comando("ping -c 1 " + servidorBackup) > 0){
                throw new Exception("Erro de comunicação com o servidor: verifique o acesso à Internet e à VPN");
            }
            
            List<String> dados = readFile(f.getAbsolutePath());
            //Recupera dados do banco de dados
            for (String d : dados) {
                //user
                if (d.contains("MY_USER")) {
                    usuario = d.split(",")[1];
                    //senha
                } else if (d.contains("MY_PASS")) {
                    // Only the password value is trimmed; the other comma-split values keep any
                    // surrounding spaces.
                    senha = d.split(",")[1].trim();
                    //db
                } else if (d.contains("MY_DB")) {
                    db = d.split(",")[1];
                    //host
                } else if (d.contains("MY_HOST")) {
                    host = d.split(",")[1];
                    //porta
                } else if (d.contains("MY_PORT")) {
                    port = d.split(",")[1];
                }else if (d.contains("DB2_DB")){
                    // Takes the text after the first = and removes quotes, spaces and semicolons,
                    // so $DB2_DB = 'diario'; yields diario.
                    dbWebdiario = d.split("=")[1].replaceAll("'","").replaceAll(" ","").replaceAll(";","");
                }
            }
            //Confere dados
            if (usuario.equals("") || senha.equals("") || host.equals("") || port.equals("") || dbWebdiario.equals("")) {
                throw new Exception("Problema ao recuperar dados do arquivo de configuração: complete o arquivo de configuração inc/config.inc.php");
            }
            
            //Pasta temporária nova, de nome imprevisível e só do usuário
            File pastaTemporaria = Files.createTempDirectory("wd-").toFile();
            // deleteOnExit removes a directory only if it is empty at exit, which is why both
            // files are deleted explicitly.
            pastaTemporaria.deleteOnExit();
            // With dbWebdiario diario this gives wd-diario.sql, and the archive adds the timestamp
            // before .sql.7z.
            arquivoSQL = pastaTemporaria+"/wd-"+dbWebdiario+".sql";
            arquivo7z = pastaTemporaria+"/wd-"+dbWebdiario+"-"+horario+".sql.7z";

            //Efetua backup
            System.out.println("WebDiario: Iniciando Backup Online...");
            System.out.println("    ...Efetuando backup do banco de dados...");
            // The password is left off the command line and supplied through MYSQL_PWD.
            String bdCommand = "mysqldump --host "+host + " --port "+port+" -u" + usuario + " ";
            String senhaBD = "";
            // A value containing two adjacent single quotes means an empty password; otherwise one
            // leading and one trailing quote are stripped, so 'abc' becomes abc.
            if (!senha.contains("''")) {
                senhaBD = senha.replaceAll("^['\"]|['\"]$", "");
            }
            // The dump reads the database named by MY_DB, while the file names use DB2_DB; the
            // shell redirects the output into the temp file.
            bdCommand += db + " > "+arquivoSQL;
            if (comando(bdCommand, "MYSQL_PWD", senhaBD) > 0) {
                throw new Exception("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php");
            }
            //Compacta com 7z
            System.out.println("    ...Compactando backup...");
            // 7zr output is discarded; only its exit code is checked.
            if (comando("7zr a "+arquivo7z+" "+arquivoSQL+" > /dev/null") > 0){
                throw new Exception("Erro ao compactar arquivo de backup");
            }
            //Cria diretorio
            diretorioBackup += "/" + dbWebdiario;
            System.out.println("    ...Criando diretório de backup...");
            // The exit code is ignored, so a failing mkdir, for example because the folder exists,
            // does not stop the upload; StrictHostKeyChecking=yes requires the host key to be
            // known already.
            comando("sshpass -e ssh -o StrictHostKeyChecking=yes "+usuarioSSH+"@"+servidorBackup+" 'mkdir "+diretorioBackup+"'", "SSHPASS", senhaSSH);
            //Envia arquivo compactado por scp
            System.out.println("    ...Efetuando upload, aguarde...");
            if (comando("sshpass -e scp -o StrictHostKeyChecking=yes "+arquivo7z+" "+usuarioSSH+"@"+servidorBackup+":"+diretorioBackup, "SSHPASS", senhaSSH)>0){
                throw new Exception("Erro ao efetuar upload, verifique o acesso à Internet e à VPN");
            }
            //Efetua limpeza dos arquivos temporários
            System.out.println("    ...Limpando cache...");
            comando("rm "+arquivoSQL);
            comando("rm "+arquivo7z);        
            System.out.println("Fim do Backup "+horario+"!");
        } catch (Exception ex) {
            System.out.println("Erro na execução do backup... avise o administrador:");
            System.out.println(ex.getMessage());            
            //Não deixa para trás o dump nem o arquivo compactado
            new File(arquivoSQL).delete();
            new File(arquivo7z).delete();
            // A nonzero status tells the calling process that the backup failed.
            System.exit(1);
        }
    }

    /**
     * Executa o comando pelo shell e devolve o código de saída. As variáveis de ambiente vêm em pares nome, valor:
     * assim as senhas não aparecem na lista de processos.
     */
    private static int comando(String c, String... variaveis) throws Exception {
        // Runs the string through /bin/sh so pipes and redirections work, and blocks in waitFor
        // until the shell exits.
        try {
            String[] comandos = {"/bin/sh","-c",c};
            ProcessBuilder pb = new ProcessBuilder(comandos);
            // Arguments are read as name, value pairs and added to the inherited environment.
            for (int i = 0; i < variaveis.length; i += 2) {
                pb.environment().put(variaveis[i], variaveis[i + 1]);
            }
            Process p = pb.start();
            return p.waitFor();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the file's lines in order, without terminators; the reader is closed even when
     * reading fails.
     */
    private static List readFile(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        List dados = new ArrayList<String>();
        try {
            String line = br.readLine();

            while (line != null) {
                dados.add(line);
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        return dados;
    }

}
