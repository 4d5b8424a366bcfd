/*
 * Reads raw class-file bytes with a small parser of the header and constant pool, without loading
 * the class. utf8 gathers every UTF-8 constant in pool order. collectForgeRefs runs both
 * Forge-name patterns over those strings to gather internal names. directSuperName also resolves
 * the super_class index through the pool's Class entries. Malformed input is swallowed rather than
 * thrown: utf8 returns what it has collected so far, and directSuperName returns null.
 */
package dev.tribes33.weave;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClassUtf8Scanner {
   /**
    * Matches slash-form names as they appear in descriptors and signatures; in
    * "Lnet/minecraftforge/common/world/BiomeModifier;" the match stops at ';' and yields
    * net/minecraftforge/common/world/BiomeModifier.
    */
   private static final Pattern FORGE_SLASH = Pattern.compile("net/minecraftforge/[A-Za-z0-9_$/]+(?:\\$[A-Za-z0-9_$]+)*");
   /**
    * Matches dotted names such as those inside string constants; collectForgeRefs rewrites each
    * match to slash form.
    */
   private static final Pattern FORGE_DOT = Pattern.compile("net\\.minecraftforge\\.[A-Za-z0-9_$.]+");

   private ClassUtf8Scanner() {
   }

   /**
    * Returns a LinkedHashSet, so duplicates collapse and first-seen pool order is kept; bytes that
    * are too short or truncated anywhere end in the outer catch with the partial set.
    */
   static Set<String> utf8(byte[] classBytes) {
      LinkedHashSet<String> out = new LinkedHashSet<>();

      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(classBytes));

         classFile: {
            try {
               // Anything but the class-file magic returns an empty set.
               if (in.readInt() != 0xCAFEBABE) {
                  break classFile;
               }

               // Minor and major version, both skipped.
               in.readUnsignedShort();
               in.readUnsignedShort();
               // Pool indexes run from 1 to cpCount - 1, as in the class-file format.
               int cpCount = in.readUnsignedShort();

               // Unknown constant-pool tags stop the scan; what was collected so far is kept
               constantPool:
               for (int i = 1; i < cpCount; i++) {
                  // Each case skips exactly the fixed payload size of its tag in the class-file
                  // format, so the stream stays aligned on the next entry's tag byte.
                  switch (in.readUnsignedByte()) {
                     case 1:
                        int len = in.readUnsignedShort();
                        // readNBytes returns fewer bytes at end of stream; the next read then
                        // throws and the partial set is returned.
                        byte[] b = in.readNBytes(len);
                        out.add(new String(b, StandardCharsets.UTF_8));
                        break;
                     case 2:
                     case 13:
                     case 14:
                     default:
                        break constantPool;
                     case 3:
                     case 4:
                        in.skipBytes(4);
                        break;
                     case 5:
                     case 6:
                        // Long and Double entries occupy two pool slots, so the index is advanced
                        // one extra step.
                        in.skipBytes(8);
                        i++;
                        break;
                     case 7:
                     case 8:
                     case 16:
                     case 19:
                     case 20:
                        in.skipBytes(2);
                        break;
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 17:
                     case 18:
                        in.skipBytes(4);
                        break;
                     case 15:
                        // MethodHandle: one reference-kind byte plus a two-byte index.
                        in.skipBytes(3);
                  }
               }
            } catch (Throwable failure) {
               try {
                  in.close();
               } catch (Throwable closeFailure) {
                  failure.addSuppressed(closeFailure);
               }

               throw failure;
            }

            in.close();
            return out;
         }

         in.close();
         return out;
      } catch (Throwable ignored) {
         return out;
      }
   }

   /**
    * Returns the internal name of the direct superclass, or null for bad magic, an unrecognised
    * tag, a super_class of 0, an index outside the pool or any read failure.
    */
   static String directSuperName(byte[] classBytes) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(classBytes));

         String superName;
         classFile: {
            try {
               if (in.readInt() != 0xCAFEBABE) {
                  break classFile;
               }

               in.readUnsignedShort();
               in.readUnsignedShort();
               int cpCount = in.readUnsignedShort();
               String[] utf8 = new String[cpCount];
               // Class entries are stored as indexes into utf8 and resolved only after the whole
               // pool is read, since a Class entry may point to a later slot.
               int[] nameIndex = new int[cpCount];

               for (int i = 1; i < cpCount; i++) {
                  switch (in.readUnsignedByte()) {
                     case 1:
                        int len = in.readUnsignedShort();
                        byte[] b = in.readNBytes(len);
                        utf8[i] = new String(b, StandardCharsets.UTF_8);
                        break;
                     case 7:
                        nameIndex[i] = in.readUnsignedShort();
                        break;
                     case 3:
                     case 4:
                        in.skipBytes(4);
                        break;
                     case 5:
                     case 6:
                        in.skipBytes(8);
                        i++;
                        break;
                     case 8:
                     case 16:
                     case 19:
                     case 20:
                        in.skipBytes(2);
                        break;
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 17:
                     case 18:
                        in.skipBytes(4);
                        break;
                     case 15:
                        in.skipBytes(3);
                        break;
                     default:
                        break classFile;
                  }
               }

               // access_flags and this_class are skipped; super_class follows them.
               in.readUnsignedShort();
               in.readUnsignedShort();
               int superClass = in.readUnsignedShort();
               if (superClass <= 0 || superClass >= nameIndex.length) {
                  break classFile;
               }

               int ci = nameIndex[superClass];
               superName = ci > 0 && ci < utf8.length ? utf8[ci] : null;
            } catch (Throwable failure) {
               try {
                  in.close();
               } catch (Throwable closeFailure) {
                  failure.addSuppressed(closeFailure);
               }

               throw failure;
            }

            in.close();
            return superName;
         }

         in.close();
         return null;
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * Adds to the caller's set, so repeated calls accumulate references across several classes.
    */
   static void collectForgeRefs(byte[] classBytes, Set<String> out) {
      for (String s : utf8(classBytes)) {
         Matcher slash = FORGE_SLASH.matcher(s);

         while (slash.find()) {
            out.add(slash.group());
         }

         Matcher dot = FORGE_DOT.matcher(s);

         while (dot.find()) {
            out.add(dot.group().replace('.', '/'));
         }
      }
   }
}
