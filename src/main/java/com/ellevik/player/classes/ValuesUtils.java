/*
 * Saves a short array to a file as consecutive big-endian 16-bit values and reads it back into a
 * caller-supplied array, reporting success as a boolean instead of throwing. Read fills exactly
 * data.length values, so the caller must size the array to match what Write stored.
 */
package com.ellevik.player.classes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ValuesUtils {

  /**
   * Returns false for a null target, and also when any I/O error is caught.
   */
  public static boolean Write(File to, short[] data) {
    boolean result = false;

    if (to != null) {
      FileOutputStream out = null;
      try {
        out = new FileOutputStream(to);
        BufferedOutputStream buffout = new BufferedOutputStream(out);
        DataOutputStream writer = new DataOutputStream(buffout);
        // Each short becomes two bytes, high byte first, so a 100-element array yields a 200-byte
        // file.
        for (int i = 0; i < data.length; i++) {
          writer.writeShort(data[i]);
        }
        // Closing the DataOutputStream first flushes the buffered bytes to the file, and result is
        // set only after that.
        if (writer != null)
          writer.close();
        if (buffout != null)
          buffout.close();
        if (out != null)
          out.close();
        result = true;
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
      } finally {
        try {
          if (out != null)
            out.close();
        } catch (IOException e) {
        }
      }
    }
    return result;
  }

  /**
   * A missing path or file returns false and leaves data untouched; a file shorter than data makes
   * readShort throw, so false is returned with data partly overwritten.
   */
  public static boolean Read(String PathFrom, short[] data) {
    boolean result = false;
    File from;

    if (PathFrom != null) {
      from = new File(PathFrom);
      if (from != null && from.exists()) {
        FileInputStream in = null;
        try {
          in = new FileInputStream(from);
          BufferedInputStream buffin = new BufferedInputStream(in);
          DataInputStream reader = new DataInputStream(buffin);
          for (int i = 0; i < data.length; i++) {
            data[i] = reader.readShort();
          }
          if (reader != null)
            reader.close();
          if (buffin != null)
            buffin.close();
          if (in != null)
            in.close();
          result = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
          try {
            if (in != null)
              in.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return result;
  }

}
