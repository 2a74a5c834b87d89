/*
 * Keeps a folder name for each resource pack, read lazily from pack_folders.json into one static
 * JSON map that folder, assign and folders all share. folder looks a pack up, assign validates a
 * name, changes the map and rewrites the whole file atomically, and folders gathers the distinct
 * names in use by the given packs. The module itself only adds a button that opens
 * PackFoldersScreen.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.PackFoldersScreen;
import de.dranetor.client.setting.ButtonSetting;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;

public final class PackFolders extends Module
{
  /**
   * Null until the first data() call fills it, then kept and never reloaded.
   */
  private static JsonObject data;
  /** Set when the file exists but cannot be read; assign then leaves the file as it is. */
  private static boolean unreadable;
  public PackFolders()
  {
    super("packfolders","Texturen-Ordner","Installierte Texturenpakete in durchsuchbare Ordner einsortieren",
        Category.OPTIK);
  }
  @Override public void init()
  {
    add(new ButtonSetting("open","Texturen-Ordner öffnen",()->Minecraft.func_71410_x()
        .func_147108_a(new PackFoldersScreen(Minecraft.func_71410_x().field_71462_r,null))));
  }
  private static JsonObject data()
  {
    // A missing, unreadable or non-object file leaves an empty map. An existing file that cannot
    // be read is never written over.
    if(data==null)try
    {
      // getAsJsonObject throws for valid JSON that is not an object, so that case falls into the
      // catch just like a parse error.
      data=new JsonParser().parse(new String(Files.readAllBytes(ClientConfig.dataFile("pack_folders.json").toPath()),
          StandardCharsets.UTF_8)).getAsJsonObject();
    }catch(Exception ignored){data=new JsonObject();unreadable=ClientConfig.dataFile("pack_folders.json").isFile();}
    return data;
  }
  public static String folder(String pack)
  {
    // An unknown pack or a non-string value (getAsString throws) both give "", which callers read
    // as "no folder".
    try{return data().has(pack)?data.get(pack).getAsString():"";}catch(RuntimeException ignored){return "";}
  }
  public static void assign(String pack,String folder)
  {
    // The name is trimmed before checking: "  PvP  " becomes "PvP" (3 characters); over 40
    // characters or any line break is rejected before the map changes.
    String name=folder.trim();
    if(name.length()>40||name.indexOf('\n')>=0||name.indexOf('\r')>=0)throw new IllegalArgumentException("Folder name");
    if(name.isEmpty())data().remove(pack);else data().addProperty(pack,name);
    // The map change above still applies, so the folder shows in this session but is not saved.
    if(unreadable)return;
    try{JsonFiles.writeAtomic(ClientConfig.dataFile("pack_folders.json"),data.toString());}
    catch(Exception e){throw new IllegalStateException("Could not save pack folders",e);}
  }
  public static SortedSet<String> folders(Collection<String> installed)
  {
    // Case-insensitive, so "PvP" and "pvp" count as one folder; TreeSet.add keeps whichever
    // spelling came first.
    SortedSet<String> result=new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for(String pack:installed)if(!folder(pack).isEmpty())result.add(folder(pack));
    return result;
  }
}
