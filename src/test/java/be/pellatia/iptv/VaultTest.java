package be.pellatia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class VaultTest {
    private static String vault() throws Exception {
        return new String(Files.readAllBytes(Path.of("src/main/assets/coffre.txt")), StandardCharsets.UTF_8);
    }

    private static String record() throws Exception {
        String id = Vault.accountId("demo");
        return vault().lines().filter(l -> l.startsWith(id)).findFirst().get();
    }

    @Test
    public void rightPasswordOpensTheAccount() throws Exception {
        Vault.Creds c = Vault.open(vault().replace("\n", "\r\n"), " Demo", "exio-demo");
        assertEquals("http://localhost:8080", c.base);
        assertEquals("abonne", c.user);
        assertEquals("s3cret", c.pass);
        assertNull(Vault.open(vault(), "demo", "exio-demo "));
    }

    @Test
    public void bodyEndingInANewlineOpensWithItsFourFields() throws Exception {
        String id = Vault.accountId("neuf");
        byte[] salt = new byte[16], iv = new byte[12];
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Vault.pbkdf2("mdp".getBytes(StandardCharsets.UTF_8), salt, 10000, 32), "AES"),
                new GCMParameterSpec(128, iv));
        c.updateAAD(id.getBytes(StandardCharsets.US_ASCII));
        byte[] sealed = c.doFinal("http://localhost:8080\nabonne\ns3cret\ncle\n".getBytes(StandardCharsets.UTF_8));
        String v = Vault.HEADER + "\n" + id + ";" + Vault.hex(salt) + ";10000;" + Vault.hex(iv) + ";" + Vault.hex(sealed);
        Vault.Creds creds = Vault.open(v, "neuf", "mdp");
        assertEquals("s3cret", creds.pass);
        assertEquals("cle", creds.tmdb);
    }

    @Test
    public void recordCopiedUnderAnotherAccountDoesNotOpen() throws Exception {
        String copy = record().replace(Vault.accountId("demo"), Vault.accountId("autre"));
        assertNull(Vault.open(Vault.HEADER + "\n" + copy + "\n", "autre", "exio-demo"));
    }

    @Test
    public void malformedVaultsAndOutOfRangeIterationsAreRefused() throws Exception {
        String[] f = record().split(";");
        String[] bad = {
            "EXIO-COFFRE 2\n" + record(),
            Vault.HEADER + "\n" + f[0] + ";" + f[1] + ";" + f[2],
            Vault.HEADER + "\n" + f[0] + ";" + f[1] + ";9999;" + f[3] + ";" + f[4],
            Vault.HEADER + "\n" + f[0] + ";" + f[1] + ";5000001;" + f[3] + ";" + f[4],
            Vault.HEADER + "\n" + f[0] + ";" + f[1] + ";" + f[2] + ";" + f[3] + ";" + f[4] + "0",
        };
        for (String v : bad) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Vault.open(v, "demo", "exio-demo"));
            assertEquals("Coffre illisible", e.getMessage());
        }
    }
}
