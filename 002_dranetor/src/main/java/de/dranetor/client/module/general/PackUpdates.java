/*
 * Checks local zip resource packs against Modrinth by SHA-512 and replaces them with newer
 * releases. scan hashes each zip, POSTs that hash to the version_file update endpoint with fixed
 * filters, and parse turns the reply into an Update, or null when the hash is unchanged. install
 * downloads into a temp file beside the pack and passes it to commit, which re-checks size, hash,
 * pack.mcmeta and the unchanged local file, backs up the old zip and moves the new one in
 * atomically. All network and file work blocks the caller.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/** Verified update metadata and synchronous downloads for local resource packs. */
public final class PackUpdates
{
  /**
   * 128 MiB (134217728 bytes); caps local pack size, declared download size and bytes received.
   */
  public static final long LIMIT=128L*1024*1024;
  public static final class Update
  {
    public final Path path;public final String oldHash,newHash,url,version;public final long bytes;
    public Update(Path path,String oldHash,String newHash,String url,String version,long bytes)
    {this.path=path;this.oldHash=oldHash;this.newHash=newHash;this.url=url;this.version=version;this.bytes=bytes;}
  }
  /**
   * Reads in 64 KiB blocks rather than loading the file whole; returns 128 lowercase hex digits,
   * the same form parse demands from the API.
   */
  public static String hash(Path file)throws Exception
  {
    MessageDigest digest=MessageDigest.getInstance("SHA-512");
    try(InputStream in=Files.newInputStream(file)){byte[] buf=new byte[65536];int n;while((n=in.read(buf))!=-1)digest.update(buf,0,n);}
    StringBuilder out=new StringBuilder();for(byte b:digest.digest())out.append(String.format(Locale.ROOT,"%02x",b&255));
    return out.toString();
  }
  public static boolean trustedDownload(String url)
  {
    try{URI uri=new URI(url);return "https".equals(uri.getScheme())&&"cdn.modrinth.com".equals(uri.getHost())&&uri.getUserInfo()==null&&(uri.getPort()==-1||uri.getPort()==443);}
    catch(Exception e){return false;}
  }
  public static Update parse(Path path,String oldHash,JsonObject version)
  {
    String name=version.get("version_number").getAsString();if(name.length()>80)name=name.substring(0,80);
    JsonArray files=version.getAsJsonArray("files");JsonObject chosen=null;
    // The first file is kept unless a later one is marked primary, and the last primary wins: for
    // [A, B(primary), C] chosen goes A, then B, and stays B.
    for(JsonElement element:files){JsonObject file=element.getAsJsonObject();if(chosen==null||file.has("primary")&&file.get("primary").getAsBoolean())chosen=file;}
    if(chosen==null)throw new IllegalArgumentException("No file");
    String hash=chosen.getAsJsonObject("hashes").get("sha512").getAsString(),url=chosen.get("url").getAsString();long bytes=chosen.get("size").getAsLong();
    // Any rejection here throws out of scan as well, ending the whole scan rather than skipping
    // one pack.
    if(!hash.matches("[0-9a-f]{128}")||!trustedDownload(url)||bytes<4||bytes>LIMIT)throw new IllegalArgumentException("Unsupported pack download");
    // Null means the local hash already matches the newest release.
    return hash.equals(oldHash)?null:new Update(path,oldHash,hash,url,name,bytes);
  }
  public static List<Update> scan(Path directory)throws Exception
  {
    List<Update> out=new ArrayList<Update>();if(!Files.isDirectory(directory))return out;int checked=0;
    try(DirectoryStream<Path> entries=Files.newDirectoryStream(directory,"*.zip"))
    {
      for(Path file:entries)
      {
        // The counter rises before the filters, so at most 100 directory entries are looked at,
        // skipped ones included.
        if(++checked>100)break;if(Files.isSymbolicLink(file)||!Files.isRegularFile(file)||Files.size(file)>LIMIT)continue;
        String old=hash(file);HttpURLConnection c=(HttpURLConnection)new URL("https://api.modrinth.com/v2/version_file/"+old+
            "/update?algorithm=sha512").openConnection();c.setConnectTimeout(5000);c.setReadTimeout(10000);
        // Redirects are not followed, so a 3xx reply arrives as a non-200 code and scan throws.
        c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");c.setRequestProperty("User-Agent","Ascend/pack-updates");
        c.setRequestProperty("Content-Type","application/json");c.setDoOutput(true);
        try
        {
          byte[] request="{\"loaders\":[\"minecraft\"],\"game_versions\":[\"1.8.9\"],\"version_types\":[\"release\"]}".getBytes(StandardCharsets.UTF_8);
          try(OutputStream stream=c.getOutputStream()){stream.write(request);}
          // 404 means the service does not know this hash, so the pack is skipped; continue still
          // runs the finally that disconnects.
          int code=c.getResponseCode();if(code==404)continue;if(code!=200)throw new IOException("Modrinth HTTP "+code);
          // The reply is capped at 1 MiB (1048576 bytes) before parsing.
          byte[] json=read(c.getInputStream(),1048576);Update update=parse(file,old,new JsonParser().parse(new String(json,StandardCharsets.UTF_8)).getAsJsonObject());
          if(update!=null)out.add(update);
        }finally{c.disconnect();}
      }
    }
    return out;
  }
  private static byte[] read(InputStream stream,long limit)throws IOException
  {
    try(InputStream in=stream;ByteArrayOutputStream out=new ByteArrayOutputStream())
    {
      // The limit is checked before each chunk is written, so the buffer never grows past it.
      byte[] buf=new byte[16384];int n;while((n=in.read(buf))!=-1){if(out.size()+n>limit)throw new IOException("Download too large");out.write(buf,0,n);}
      return out.toByteArray();
    }
  }
  public static void install(Update update)throws Exception
  {
    // Rechecked because the Update may be stale: the local zip must still hash to what scan saw.
    if(!trustedDownload(update.url)||Files.isSymbolicLink(update.path)||!hash(update.path).equals(update.oldHash))
      throw new IOException("Local pack changed");
    // The temp file sits in the pack's own directory so the final move stays on one filesystem;
    // the finally below removes it on any failure.
    Path parent=update.path.toAbsolutePath().getParent();Path temp=Files.createTempFile(parent,".ascend-pack-",".part");
    try
    {
      HttpURLConnection c=(HttpURLConnection)new URL(update.url).openConnection();c.setConnectTimeout(5000);
      c.setReadTimeout(30000);c.setInstanceFollowRedirects(false);
      try
      {
        if(c.getResponseCode()!=200)throw new IOException("Pack download HTTP "+c.getResponseCode());
        try(InputStream in=c.getInputStream();OutputStream out=Files.newOutputStream(temp))
        {
          byte[] buf=new byte[65536];long bytes=0;int n;
          // Stops as soon as the declared size is passed; a shorter body is rejected on the next
          // line.
          while((n=in.read(buf))!=-1){bytes+=n;if(bytes>update.bytes||bytes>LIMIT)throw new IOException("Pack exceeds declared size");out.write(buf,0,n);}
          if(bytes!=update.bytes)throw new IOException("Incomplete pack");
        }
      }finally{c.disconnect();}
      commit(update,temp);
    }finally{Files.deleteIfExists(temp);}
  }
  /**
   * Synchronized so commits from different threads cannot interleave their checks, backups and
   * moves; downloads in install still run in parallel.
   */
  public static synchronized void commit(Update update,Path temp)throws Exception
  {
    if(Files.isSymbolicLink(update.path)||Files.isSymbolicLink(temp)||Files.size(temp)!=update.bytes||!hash(temp).equals(update.newHash))
      throw new IOException("Pack hash mismatch");
    // Only a zip with pack.mcmeta at its root is accepted as a resource pack.
    try(ZipFile zip=new ZipFile(temp.toFile())){if(zip.getEntry("pack.mcmeta")==null)throw new IOException("No resource pack metadata");}
    // Third check of the original, since it may have changed during the download.
    if(!hash(update.path).equals(update.oldHash))throw new IOException("Local pack changed while downloading");
    Path backups=update.path.toAbsolutePath().getParent().resolve(".ascend-pack-backups");
    if(Files.isSymbolicLink(backups))throw new IOException("Backup path redirected");
    Files.createDirectories(backups);
    // createTempFile gives each backup a unique name, so older backups are kept; it already
    // creates an empty file, hence REPLACE_EXISTING.
    Path backup=Files.createTempFile(backups,"pack-",".zip");Files.copy(update.path,backup,StandardCopyOption.REPLACE_EXISTING);
    if(!hash(backup).equals(update.oldHash))throw new IOException("Pack backup mismatch");
    // There is no non-atomic fallback: if the move fails the old pack stays and install's finally
    // deletes the temp file.
    try{Files.move(temp,update.path,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}
    catch(AtomicMoveNotSupportedException e){throw new IOException("Atomic pack replacement unavailable",e);}
  }
}
