/*
 * Stores an AjustesUsuario object as AES/CBC-encrypted JSON in the ajustes.cms file under the
 * SIMACEL folder of the user's home directory. guardar serializes the object with the shared
 * mapper, encrypts it under a fresh random 16-byte IV, and writes the IV followed by the
 * ciphertext. cargar reads the file back in that same layout. The static block creates the folder
 * when the class loads, so guardar can open the file. Both methods catch every exception: cargar
 * falls back to default settings, and guardar only logs.
 */
package Herramientas;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AjustesManager {
    private static final String ARCHIVO = "ajustes.cms";
    private static final File archivoAjustes = new File(System.getProperty("user.home") + File.separator + "SIMACEL" + File.separator + ARCHIVO);
    private static final String CLAVE = "REPLACE_WITH_32_BYTE_SECRET_KEY!"; // 32 caracteres exactos
    /**
     * getBytes uses the platform default charset, and AES accepts only 16, 24 or 32 key bytes; any
     * other length makes cipher.init throw, which each method's catch handles.
     */
    private static final byte[] CLAVE_BYTES = CLAVE.getBytes();
    /**
     * With JavaTimeModule registered and timestamps disabled, the LocalDate, LocalDateTime and
     * Instant fields are written as ISO text, and cargar reads them back with this same mapper.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    static {
        File carpeta = archivoAjustes.getParentFile();
        if (!carpeta.exists()) {
            carpeta.mkdirs(); // Crea SIMACEL si no existe
        }
    }

    public static AjustesUsuario cargar() {
        // A missing file returns defaults without logging anything, unlike a failed decrypt.
        if (!archivoAjustes.exists()) {
        	return new AjustesUsuario();
        }

        try (FileInputStream fis = new FileInputStream(archivoAjustes)) {
            // On a file shorter than 16 bytes the IV comes back short, cipher.init rejects it, and
            // cargar returns defaults.
            byte[] iv = fis.readNBytes(16);
            byte[] datosCifrados = fis.readAllBytes();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(CLAVE_BYTES, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

            // A wrong key or altered bytes make doFinal fail on padding; the catch then returns
            // defaults.
            byte[] jsonDesencriptado = cipher.doFinal(datosCifrados);
            return mapper.readValue(jsonDesencriptado, AjustesUsuario.class);
        } catch (Exception e) {
            System.err.println("⚠️ Error al desencriptar o cargar ajustes. Se usarán valores por defecto.");
            e.printStackTrace();
            return new AjustesUsuario(); // fallback
        }
    }

    
    
    public static void guardar(AjustesUsuario ajustes) {
        try {
            byte[] jsonBytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(ajustes);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(CLAVE_BYTES, "AES");

            // A new IV on every save means identical settings give different file bytes; the IV
            // itself is stored unencrypted as the header.
            byte[] iv = generarIV();
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

            byte[] datosCifrados = cipher.doFinal(jsonBytes);

            // The file is opened, and truncated, only after serialization and encryption succeed,
            // so an earlier failure leaves the previous file intact.
            try (FileOutputStream fos = new FileOutputStream(archivoAjustes)) {
                fos.write(iv);             // Primeros 16 bytes (IV)
                fos.write(datosCifrados);  // Resto del archivo (datos cifrados)
            }
        } catch (Exception e) {
            System.err.println("❌ No se pudo guardar el archivo de ajustes.");
            e.printStackTrace();
        }
    }


    /**
     * Returns false when a directory sits at that path.
     */
    public static boolean existeArchivo() {
    	return archivoAjustes.exists() && archivoAjustes.isFile();
    }
    
    
    //Auxiliares
    private static byte[] generarIV() {
        byte[] iv = new byte[16]; // 128 bits
        new SecureRandom().nextBytes(iv);
        return iv;
    }

}
