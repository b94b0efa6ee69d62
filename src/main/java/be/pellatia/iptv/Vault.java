package be.pellatia.iptv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Déchiffreur du coffre d'identifiants IPTV.
 *
 *  - dérivation   : PBKDF2-HMAC-SHA256 (itérations entre 10 000 et 5 000 000)
 *  - chiffrement  : AES-256-GCM, authentifié (l'étiquette lie aussi l'identifiant
 *                   de compte, donc un coffre ne se déplace pas vers un autre)
 */
public final class Vault {
    public static final String HEADER = "EXIO-COFFRE 1";

    /** Résultat du déchiffrement : base, utilisateur, mot de passe (+ clé TMDb). */
    public static final class Creds {
        public final String base, user, pass, tmdb;
        Creds(String base, String user, String pass, String tmdb) {
            this.base = base; this.user = user; this.pass = pass; this.tmdb = tmdb;
        }
    }

    private Vault() {}

    /** Identifiant de compte : SHA-256("exio-compte:" + login), en hex. */
    public static String accountId(String username) throws Exception {
        // Trimmed and lower-cased with Locale.ROOT, so " Alice" and "alice" give the same id on
        // every device.
        String u = username.trim().toLowerCase(Locale.ROOT);
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("exio-compte:" + u).getBytes(StandardCharsets.UTF_8));
        return hex(d);
    }

    /**
     * Ouvre le coffre. Renvoie null si ce compte n'y figure pas, ou si
     * identifiant/mot de passe sont erronés. Ne renvoie JAMAIS d'identifiants
     * partiellement déchiffrés.
     */
    public static Creds open(String vault, String username, String password) throws Exception {
        if (username == null || password == null
                || username.trim().isEmpty() || password.isEmpty()) {
            return null;
        }

        // Dropping carriage returns lets CRLF files split like LF files.
        String[] lines = vault.replace("\r", "").split("\n");
        if (lines.length == 0 || !HEADER.equals(lines[0].trim())) {
            throw new IllegalArgumentException("Coffre illisible");
        }

        String accountId = accountId(username);
        String found = null;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            if (f.length != 5) throw new IllegalArgumentException("Coffre illisible");
            // Comparaison à temps constant.
            if (MessageDigest.isEqual(f[0].getBytes(StandardCharsets.US_ASCII),
                    accountId.getBytes(StandardCharsets.US_ASCII))) {
                found = line;
            }
        }
        if (found == null) {
            // Compte absent : brûler autant de calcul qu'un vrai essai, pour ne
            // pas distinguer « compte absent » de « mauvais mot de passe ».
            pbkdf2(password.getBytes(StandardCharsets.UTF_8), new byte[16], 120000, 32);
            return null;
        }

        String[] f = found.split(";");
        int iters = Integer.parseInt(f[2]);
        // The iteration count is bounded before running the costly derivation.
        if (iters < 10000 || iters > 5_000_000) throw new IllegalArgumentException("Coffre illisible");

        byte[] salt = unhex(f[1]);
        byte[] key = pbkdf2(password.getBytes(StandardCharsets.UTF_8), salt, iters, 32);
        byte[] iv = unhex(f[3]);
        byte[] tagAndCipher = unhex(f[4]);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The account id is authenticated data, so a record copied under another id fails the tag
        // check.
        c.updateAAD(f[0].getBytes(StandardCharsets.US_ASCII));
        byte[] plain;
        try {
            // doFinal verifies the 128-bit tag before returning any plaintext.
            plain = c.doFinal(tagAndCipher);
        } catch (AEADBadTagException e) {
            return null; // mot de passe erroné : l'étiquette GCM ne correspond pas
        }

        String body = new String(plain, StandardCharsets.UTF_8);
        // A single trailing newline is dropped; the -1 limit keeps the other empty fields, so a
        // body ending in a newline yields as many parts as one without.
        String[] parts = (body.endsWith("\n") ? body.substring(0, body.length() - 1) : body).split("\n", -1);
        if (parts.length != 3 && parts.length != 4) {
            throw new IllegalArgumentException("Coffre illisible");
        }
        return new Creds(parts[0], parts[1], parts[2],
                parts.length == 4 ? parts[3].trim() : "");
    }

    /** PBKDF2-HMAC-SHA256 (RFC 2898), dkLen en octets. */
    static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int dkLen) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Tolère un mot de passe vide (évite une clé nulle).
        mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA256"));
        int hLen = mac.getMacLength();
        // Number of HMAC blocks, rounded up: a dkLen of 32 with hLen 32 gives 1 block, and a dkLen
        // of 40 gives 2, the second contributing only 8 bytes.
        int blocks = (dkLen + hLen - 1) / hLen;
        byte[] out = new byte[dkLen];
        for (int b = 1; b <= blocks; b++) {
            mac.update(salt);
            // Block index as a 4-byte big-endian integer, so block 1 is 00 00 00 01.
            byte[] be = new byte[]{(byte) (b >>> 24), (byte) (b >>> 16), (byte) (b >>> 8), (byte) b};
            mac.update(be);
            // doFinal resets the Mac, so each iteration starts fresh with the same password key.
            byte[] u = mac.doFinal();
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) t[j] ^= u[j];
            }
            int off = (b - 1) * hLen, len = Math.min(hLen, dkLen - off);
            System.arraycopy(t, 0, out, off, len);
        }
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        // Odd lengths are rejected; Character.digit accepts both upper and lower case hex.
        if ((s.length() & 1) != 0) throw new IllegalArgumentException("Coffre illisible");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Coffre illisible");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
