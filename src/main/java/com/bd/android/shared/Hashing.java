package com.bd.android.shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Hex digests of files and strings, built on MessageDigest.
 */
public final class Hashing {

  /**
   * Only MD5 and SHA1 map to a name. Any other value gives null, so getInstance fails and the
   * caller's catch block decides the result.
   */
  private static String algorithmName(final HashAlgorithm algorithm) {
    String result = null;
    if (HashAlgorithm.MD5 == algorithm) {
      result = "MD5";
    }
    if (HashAlgorithm.SHA1 == algorithm) {
      result = "SHA1";
    }
    return result;
  }

  private static String fileDigest(
      final HashAlgorithm algorithm, final String itemname) {
    // This stays the result when the file is missing or any step fails, so callers must compare
    // against it rather than expect null.
    String result = "digesterror";

    final byte[] buffer = new byte[4096];
    int read = 0;
    MessageDigest digester = null;
    InputStream is = null;
    File f = null;

    try {
      digester = MessageDigest.getInstance(algorithmName(algorithm));
      f = new File(itemname);
      is = new FileInputStream(f);
      while ((read = is.read(buffer)) > 0) {
        digester.update(buffer, 0, read);
      }
      is.close();
      // The width is twice the digest length so leading zero bytes are kept. MD5 has 16 bytes,
      // which gives "%032x" and always 32 hex digits.
      result = String.format("%0" + (digester.getDigestLength() * 2) + "x",
          new BigInteger(1, digester.digest()));
    } catch (FileNotFoundException e) { // NOPMD
    } catch (Exception e) {
      ReportLogger.logError("Error file_digest in BDHashing for Alghoritm: "
          + algorithm.toString() + " error: " + e.toString());
    }

    return result;
  }

  public static String fileMd5(final String itemname) {
    return fileDigest(HashAlgorithm.MD5, itemname);
  }

  /**
   * Returns a hex string of the algorithm of the input string.
   *
   * @param algorithm
   *          the hash algorithm to use
   * @param s
   *          the input string
   * @param upperCase
   *          if true the hash is given all in upper case
   */
  public static String hash(final HashAlgorithm algorithm, final String s,
      final boolean upperCase) {
    String digest = "";
    try {
      final MessageDigest algo = MessageDigest.getInstance(algorithmName(algorithm));
      algo.update(s.getBytes());

      digest = String.format("%0" + (algo.getDigestLength() * 2) + "x",
          new BigInteger(1, algo.digest()));

      // Locale.ENGLISH keeps the case mapping of a-f independent of the device locale.
      if (upperCase) {
        digest = digest.toUpperCase(Locale.ENGLISH);
      }
    } catch (final Exception e) {
      // An empty string is returned on failure.
      digest = "";
    }

    return digest;
  }

  /**
   * Returns a hex string of the MD5 of the input string. The value is given in
   * lower case.
   *
   * @param s
   *          the input string
   */
  public static String md5(final String s) {
    return hash(HashAlgorithm.MD5, s, false);
  }
}
