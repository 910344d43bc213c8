/*
 * Decides whether a byte array comes from a known clone chip by masking its first 16 bytes and
 * comparing the result with a fixed set of 16-byte patterns, each tied to a vendor name. The
 * static initialiser builds both tables once: the patterns go into vendorByPattern, and the masks
 * go into patternMasks in the order they are tried. isCloneChip applies each mask in turn and
 * scans every pattern with Arrays.equals; the first match logs its vendor name and ends the
 * search. hasInvalidHeader is a separate check on the first byte only.
 */
package com.ralvelor.chip;

import com.ralvelor.support.LogcatLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ChipDetector {
   /**
    * Reference patterns; each has its first five bytes zero, because every mask clears those bytes
    * in the data before comparing.
    */
   private static final byte[] PATTERN_FUDAN_1;
   private static final byte[] PATTERN_FUDAN_2;
   private static final byte[] PATTERN_FUDAN_3;
   private static final byte[] PATTERN_FUDAN_4;
   private static final byte[] PATTERN_TKS50_1;
   private static final byte[] PATTERN_TKS50_2;
   private static final byte[] PATTERN_HUAHONG_1;
   private static final byte[] PATTERN_HUAHONG_2;
   private static final byte[] PATTERN_GIANTEC_1;
   private static final byte[] PATTERN_GIANTEC_2;
   private static final byte[] PATTERN_GIANTEC_3;
   private static final byte[] PATTERN_QUANRAY_1;
   private static final byte[] PATTERN_QUANRAY_2;
   private static final byte[] PATTERN_QUANRAY_3;
   private static final byte[] PATTERN_QUANRAY_4;
   private static final byte[] PATTERN_UNKNOWN_1;
   private static final byte[] PATTERN_UNKNOWN_2;
   private static final byte[] PATTERN_UNKNOWN_3;
   private static final byte[] PATTERN_UNKNOWN_4;
   private static final byte[] PATTERN_UNKNOWN_5;
   private static final byte[] PATTERN_UNKNOWN_6;
   private static final byte[] PATTERN_UNKNOWN_7;
   private static final byte[] PATTERN_UNKNOWN_8;
   /**
    * Masks whose bytes are only 0 or -1: -1 keeps the data byte and 0 clears it. Every mask clears
    * bytes 0 to 4, and MASK_1 keeps all of bytes 5 to 15. MASK_2 clears 9 to 14, MASK_3 clears 10
    * to 12, MASK_4 clears 6 and 8, and MASK_5 clears 15.
    */
   private static final byte[] MASK_1;
   private static final byte[] MASK_2;
   private static final byte[] MASK_3;
   private static final byte[] MASK_4;
   private static final byte[] MASK_5;
   /**
    * Keys are the pattern arrays themselves, and arrays hash by identity, so a lookup cannot call
    * get with a freshly built array. isCloneChip scans keySet with Arrays.equals and then calls
    * get with the matched key object.
    */
   private static HashMap vendorByPattern;
   /**
    * isCloneChip tries these in list order, so MASK_1, which keeps the most bytes, is tested
    * first.
    */
   private static ArrayList<byte[]> patternMasks;

   static {
      // Every pattern is 16 bytes, the same length as maskedData, because Arrays.equals reports a
      // match only for arrays of equal length.
      PATTERN_FUDAN_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)32, (byte)4, (byte)0, (byte)98, (byte)99, (byte)100, (byte)101, (byte)102, (byte)103, (byte)105, (byte)105};
      PATTERN_FUDAN_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)98, (byte)99, (byte)100, (byte)101, (byte)102, (byte)103, (byte)104, (byte)105};
      PATTERN_FUDAN_3 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)24, (byte)2, (byte)0, (byte)70, (byte)68, (byte)83, (byte)55, (byte)48, (byte)86, (byte)48, (byte)49};
      PATTERN_FUDAN_4 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)29};
      PATTERN_TKS50_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-120, (byte)4, (byte)0, (byte)-123, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
      PATTERN_TKS50_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-120, (byte)4, (byte)0, (byte)-123, (byte)0, (byte)-76, (byte)46, (byte)-16, (byte)-69, (byte)106, (byte)-88};
      PATTERN_HUAHONG_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-120, (byte)4, (byte)0, (byte)-123, (byte)0, (byte)0, (byte)0, (byte)4, (byte)19, (byte)69, (byte)1};
      PATTERN_HUAHONG_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)-123, (byte)0, (byte)-86, (byte)-69, (byte)-52, (byte)-35, (byte)-18, (byte)-1};
      PATTERN_GIANTEC_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)24, (byte)2, (byte)0, (byte)-113, (byte)86, (byte)112, (byte)26, (byte)86, (byte)112, (byte)26, (byte)1};
      PATTERN_GIANTEC_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)105, (byte)115, (byte)115, (byte)105, (byte)53, (byte)54, (byte)52, (byte)48};
      PATTERN_GIANTEC_3 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)105, (byte)115, (byte)115, (byte)105, (byte)53, (byte)54, (byte)53, (byte)48};
      PATTERN_QUANRAY_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)-103, (byte)-127, (byte)-123, (byte)101, (byte)120, (byte)-126, (byte)101, (byte)-119};
      PATTERN_QUANRAY_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-112, (byte)0, (byte)0};
      PATTERN_QUANRAY_3 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)48, (byte)0, (byte)0, (byte)-45, (byte)72, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
      PATTERN_QUANRAY_4 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)16, (byte)1, (byte)0, (byte)79, (byte)72, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
      PATTERN_UNKNOWN_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)18, (byte)19, (byte)20, (byte)21, (byte)22, (byte)23, (byte)24, (byte)25};
      PATTERN_UNKNOWN_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-123, (byte)42, (byte)-128, (byte)-51, (byte)72, (byte)0, (byte)0, (byte)-31, (byte)16, (byte)18, (byte)0};
      PATTERN_UNKNOWN_3 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)35, (byte)86, (byte)0, (byte)0, (byte)0, (byte)17, (byte)-1, (byte)-1};
      PATTERN_UNKNOWN_4 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)72, (byte)0, (byte)0, (byte)-31, (byte)16, (byte)18, (byte)0};
      PATTERN_UNKNOWN_5 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-128, (byte)-128, (byte)64, (byte)6, (byte)38, (byte)54, (byte)70, (byte)86, (byte)102, (byte)118, (byte)-122};
      PATTERN_UNKNOWN_6 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)-71, (byte)70, (byte)-71, (byte)32, (byte)16, (byte)5, (byte)6, (byte)0};
      PATTERN_UNKNOWN_7 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-120, (byte)4, (byte)0, (byte)70, (byte)-111, (byte)1, (byte)62, (byte)62, (byte)-19, (byte)-76, (byte)-90};
      PATTERN_UNKNOWN_8 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)4, (byte)0, (byte)-104, (byte)66, (byte)68, (byte)52, (byte)65, (byte)66, (byte)79, (byte)0};
      MASK_1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1};
      MASK_2 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-1};
      MASK_3 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1};
      MASK_4 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)0, (byte)-1, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1};
      MASK_5 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)0};
      // Several patterns map to the same vendor name, so the logged name does not say which
      // pattern matched.
      vendorByPattern = new HashMap();
      vendorByPattern.put(PATTERN_FUDAN_1, "Fudan");
      vendorByPattern.put(PATTERN_FUDAN_2, "Fudan");
      vendorByPattern.put(PATTERN_FUDAN_3, "Fudan");
      vendorByPattern.put(PATTERN_FUDAN_4, "Fudan");
      vendorByPattern.put(PATTERN_TKS50_1, "TKS50");
      vendorByPattern.put(PATTERN_TKS50_2, "TKS50");
      vendorByPattern.put(PATTERN_HUAHONG_1, "HuaHong");
      vendorByPattern.put(PATTERN_HUAHONG_2, "HuaHong");
      vendorByPattern.put(PATTERN_GIANTEC_1, "Giantec");
      vendorByPattern.put(PATTERN_GIANTEC_2, "Giantec");
      vendorByPattern.put(PATTERN_GIANTEC_3, "Giantec");
      vendorByPattern.put(PATTERN_QUANRAY_1, "Quanray Electronics");
      vendorByPattern.put(PATTERN_QUANRAY_2, "Quanray Electronics");
      vendorByPattern.put(PATTERN_QUANRAY_3, "Quanray Electronics");
      vendorByPattern.put(PATTERN_QUANRAY_4, "Quanray Electronics");
      vendorByPattern.put(PATTERN_UNKNOWN_1, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_2, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_3, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_4, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_5, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_6, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_7, "Unknown");
      vendorByPattern.put(PATTERN_UNKNOWN_8, "Unknown");
      patternMasks = new ArrayList();
      patternMasks.add(MASK_1);
      patternMasks.add(MASK_2);
      patternMasks.add(MASK_3);
      patternMasks.add(MASK_4);
      patternMasks.add(MASK_5);
   }

   /**
    * Returns true as soon as any mask turns the first 16 bytes of data into a stored pattern;
    * bytes after index 15 are ignored. Patterns are compared unmasked, so a pattern can match
    * under a mask only if the pattern is itself zero wherever that mask clears. For example,
    * MASK_5 clears byte 15, so under it only patterns ending in 0 can match, and they then match
    * data with any last byte.
    */
   public static boolean isCloneChip(byte[] data) {
      try {
         for (byte[] mask : patternMasks) {
            // Apply the mask to the first 16 bytes and look the result up among the known clone patterns
            byte[] maskedData = new byte[16];

            // mask.length is 16 for every mask, so this fills all of maskedData and reads data[0]
            // to data[15].
            for(int index = 0; index < mask.length; ++index) {
               // The AND clears each byte where the mask is 0, so data bytes in those positions
               // cannot affect the comparison.
               maskedData[index] = (byte)(mask[index] & data[index]);
            }

            // An empty string means no pattern matched under this mask; the check after the scan
            // relies on that.
            String vendor = "";
            Iterator iterator = vendorByPattern.keySet().iterator();

            while(iterator.hasNext()) {
               byte[] pattern = (byte[])iterator.next();
               if (Arrays.equals(maskedData, pattern)) {
                  vendor = (String)vendorByPattern.get(pattern);
                  break;
               }
            }

            // A hit under any mask is enough, and the remaining masks are then skipped.
            if (!vendor.isEmpty()) {
               LogcatLogger.logVerbose("Clone", vendor);
               return true;
            }
         }
      } catch (Exception ex) {
         // A null array, or one shorter than 16 bytes, throws during the first mask pass. The
         // exception is only printed here, so the caller gets false instead of an exception.
         ex.printStackTrace();
      }

      return false;
   }

   /**
    * True whenever the first byte is anything but 4. A null or empty array throws here, and
    * nothing catches it.
    */
   public static boolean hasInvalidHeader(byte[] data) {
      return data[0] != 4;
   }
}
