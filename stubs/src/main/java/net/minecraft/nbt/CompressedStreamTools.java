// Stand-in for Minecraft 1.8.9's net.minecraft.nbt.CompressedStreamTools: reads and writes a root compound in the binary NBT format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressedStreamTools {
    /** Reads an uncompressed compound from a file; null when the file does not exist. */
    public static NBTTagCompound func_74797_a(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return func_152456_a(in, NBTSizeTracker.NONE);
        }
    }

    /** Writes the compound uncompressed to a file. */
    public static void func_74795_b(NBTTagCompound tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            func_74800_a(tag, out);
        }
    }

    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(tag.id());
        out.writeUTF("");
        tag.write(out);
    }

    public static NBTTagCompound func_152456_a(DataInputStream in, NBTSizeTracker tracker) throws IOException {
        return read(in, tracker);
    }

    private static NBTTagCompound read(DataInput in, NBTSizeTracker tracker) throws IOException {
        byte id = in.readByte();
        if (id != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (NBTTagCompound) NBTBase.read(id, in, 0, tracker);
    }
}
