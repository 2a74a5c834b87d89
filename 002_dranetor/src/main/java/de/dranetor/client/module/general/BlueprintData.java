/*
 * Holds a block layout of at most 32 blocks along each axis and 4096 cells, and moves it to and
 * from a JSON file. The constructor is the single validation gate: `read` parses the file into
 * plain `Cell` objects and then hands them to the constructor, so loaded data passes the same
 * checks as data built in code. `save` writes format 1 and refuses to replace an existing file.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Small, size-bounded block blueprint file. */
public final class BlueprintData { public final String name; public final int width, height, depth; public final List<Cell> blocks;
 /**
  * Rejects any box side outside 1..32, more than 4096 cells, cells outside the box, meta outside
  * 0..15, or a block id that is not lowercase `namespace:path`. Duplicate positions are caught
  * through the key x+y*32+z*1024, which is unique because each coordinate is below 32. For
  * example, (1,2,3) gives 1+64+3072=3137. A null name, list or block id throws
  * NullPointerException. The name loses section signs and control characters and is cut to 40
  * characters. The cell list is copied into an unmodifiable list.
  */
 public BlueprintData(String name, int width, int height, int depth, List<Cell> blocks) { if(width<1||height<1||depth<1||width>32||height>32||depth>32||blocks.size()>4096) throw new IllegalArgumentException("Blueprint bounds"); Set<Integer> occupied = new HashSet<Integer>(); for(Cell cell:blocks) if(cell.x<0||cell.y<0||cell.z<0||cell.x>=width||cell.y>=height||cell.z>=depth||cell.meta<0||cell.meta>15||!cell.block.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")||!occupied.add(cell.x+cell.y*32+cell.z*1024)) throw new IllegalArgumentException("Blueprint cell"); this.name = name.replaceAll("[§\\p{Cntrl}]", "").substring(0, Math.min(40, name.replaceAll("[§\\p{Cntrl}]", "").length())); this.width=width; this.height=height; this.depth=depth; this.blocks = Collections.unmodifiableList(new ArrayList<Cell>(blocks)); }
 /** Returns axis coordinates after turning around the vertical axis. */
 public int[] rotated(Cell cell, int turns) { switch(turns&3) { case 1: return new int[]{depth-1-cell.z,cell.y,cell.x}; case 2: return new int[]{width-1-cell.x,cell.y,depth-1-cell.z}; case 3: return new int[]{cell.z,cell.y,width-1-cell.x}; default: return new int[]{cell.x,cell.y,cell.z}; } }
 /**
  * `Cell` does no checking of its own, so it can hold any values until a `BlueprintData` is built
  * from it. `save` creates missing parent directories and writes the whole tree as one JSON string
  * in UTF-8. `CREATE_NEW` makes the write fail when the file already exists.
  */
 public static final class Cell { public final int x,y,z,meta; public final String block; public Cell(int x,int y,int z,String block,int meta){this.x=x;this.y=y;this.z=z;this.block=block;this.meta=meta;} } public void save(File file) throws IOException { JsonObject root=new JsonObject(); root.addProperty("format",Integer.valueOf(1)); root.addProperty("name",name); root.addProperty("width",Integer.valueOf(width)); root.addProperty("height",Integer.valueOf(height)); root.addProperty("depth",Integer.valueOf(depth)); JsonArray cells=new JsonArray(); for(Cell cell:blocks){JsonObject row=new JsonObject(); row.addProperty("x",cell.x); row.addProperty("y",cell.y); row.addProperty("z",cell.z); row.addProperty("block",cell.block); row.addProperty("meta",cell.meta); cells.add(row);} root.add("blocks",cells); Files.createDirectories(file.toPath().getParent()); try(Writer out=Files.newBufferedWriter(file.toPath(),StandardCharsets.UTF_8,StandardOpenOption.CREATE_NEW)){out.write(root.toString());}}
 /**
  * Size and cell count are checked before any cell objects are built. A missing key, a wrong JSON
  * type, malformed text or a constructor rejection all surface as RuntimeException, which is
  * rewrapped as IOException("Invalid blueprint"). The format IOException is not caught and passes
  * through unchanged.
  */
 public static BlueprintData read(File file) throws IOException { if(!file.isFile()||file.length()>1048576L) throw new IOException("Blueprint exceeds 1 MB"); try(Reader reader=Files.newBufferedReader(file.toPath(),StandardCharsets.UTF_8)){JsonObject root=new JsonParser().parse(reader).getAsJsonObject(); if(root.get("format").getAsInt()!=1) throw new IOException("Blueprint format"); JsonArray list=root.getAsJsonArray("blocks"); if(list.size()>4096) throw new IOException("Blueprint contains too many blocks"); List<Cell> cells=new ArrayList<Cell>(); for(JsonElement value:list){JsonObject cell=value.getAsJsonObject(); cells.add(new Cell(cell.get("x").getAsInt(),cell.get("y").getAsInt(),cell.get("z").getAsInt(),cell.get("block").getAsString(),cell.get("meta").getAsInt()));} return new BlueprintData(root.get("name").getAsString(),root.get("width").getAsInt(),root.get("height").getAsInt(),root.get("depth").getAsInt(),cells);} catch(RuntimeException error){ throw new IOException("Invalid blueprint", error); } }
}
