/*
 * Answers WebView GET requests for https URLs under /assets/ with data packed in the APK assets.
 * The handler uses a manifest, read once by load, that gives each resource path a revision, a
 * size, and either a whole file or a set of fixed-size blocks. intercept checks that the request's
 * rev query parameter equals the manifest revision and turns an optional single "bytes=a-b" Range
 * into an inclusive byte span. buildChunks splits that span into per-asset pieces, and
 * RangeInputStream reads the pieces in order through file channels at absolute offsets. Static
 * atomic counters track hits, misses, bytes served and read errors across all instances.
 */
package br.com.dratavel.play;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lê o manifesto (blocos + arquivos inteiros), monta o índice em memória e serve os
 * assets dentro do WebView: converte as requisições HTTP GET/Range em trechos de um mesmo
 * recurso e os abastece a partir dos blocos empacotados nos assets do APK.
 */
final class AssetWebHandler {
  /** Requisições de assets servidas a partir dos blocos empacotados no APK. */
  static final AtomicLong hits = new AtomicLong();
  /** Total, em bytes, efetivamente devolvidos ao WebView. */
  static final AtomicLong bytesServed = new AtomicLong();
  /** Requisições de assets que não puderam ser servidas a partir do empacotado. */
  static final AtomicLong misses = new AtomicLong();
  /** Falhas de E/S na leitura de blocos. */
  static final AtomicLong errors = new AtomicLong();

  /**
   * Accepts only one range with an explicit start, such as "bytes=100-" or "bytes=100-199". Suffix
   * ranges like "bytes=-500" and lists of ranges do not match, and intercept then declines the
   * request.
   */
  private static final Pattern RANGE_PATTERN =
      Pattern.compile("^bytes=(\\d+)-(\\d*)$");

  private static final class FileEntry {
    /**
     * Revision string that a request's rev query parameter must equal exactly before this entry is
     * served.
     */
    final String revision;
    /**
     * Full resource length in bytes, used to clamp range ends and as the total in Content-Range,
     * even when only some blocks are packed.
     */
    final long size;
    /** null = arquivo inteiro em assets/pacote/; senão, índices dos blocos empacotados. */
    final Set<Integer> blockIndices;

    FileEntry(String revision, long size, Set<Integer> blockIndices) {
      this.revision = revision;
      this.size = size;
      this.blockIndices = blockIndices;
    }
  }

  /**
   * One contiguous read: an asset path, an offset from the start of that asset, and a byte count.
   */
  private static final class Chunk {
    final String path;
    final long offset;
    final long length;

    Chunk(String path, long offset, long length) {
      this.path = path;
      this.offset = offset;
      this.length = length;
    }
  }

  private final AssetManager assets;
  /**
   * Keyed by the path after the /assets/ prefix; a path listed in both manifest sections keeps its
   * blocks entry, because that section is read second and put overwrites.
   */
  private final Map<String, FileEntry> files = new HashMap<>();
  /**
   * Bytes per block, from the manifest key "bloco" with 1048576 as the default; block n covers
   * offsets n*blockSize through (n+1)*blockSize-1.
   */
  private final long blockSize;
  /** Tamanho total do empacotado. */
  final long totalSize;

  private AssetWebHandler(AssetManager assets, JSONObject manifest) throws JSONException {
    this.assets = assets;
    this.blockSize = manifest.optLong("bloco", 1048576L);
    long total = 0;
    JSONObject arquivos = manifest.optJSONObject("arquivos");
    if (arquivos != null) {
      for (Iterator<String> it = arquivos.keys(); it.hasNext(); ) {
        String path = it.next();
        JSONObject entry = arquivos.getJSONObject(path);
        files.put(path, new FileEntry(entry.getString("rev"), entry.getLong("tamanho"), null));
        total += entry.getLong("tamanho");
      }
    }
    JSONObject blocos = manifest.optJSONObject("blocos");
    if (blocos != null) {
      for (Iterator<String> it = blocos.keys(); it.hasNext(); ) {
        String path = it.next();
        JSONObject entry = blocos.getJSONObject(path);
        JSONArray indices = entry.getJSONArray("indices");
        Set<Integer> set = new HashSet<>();
        long size = entry.getLong("tamanho");
        // Example: size 2500000 with blockSize 1048576 gives blocks 0 and 1 of 1048576 bytes each,
        // and block 2 of 2500000-2097152=402848 bytes.
        for (int i = 0; i < indices.length(); i++) {
          int block = indices.getInt(i);
          set.add(block);
          // O último bloco de cada recurso pode ser menor que o tamanho de bloco padrão.
          total += Math.min(blockSize, size - block * blockSize);
        }
        files.put(path, new FileEntry(entry.getString("rev"), size, set));
      }
    }
    this.totalSize = total;
  }

  /** Carrega o manifesto assets/pacote/manifesto.json; null se ausente, ilegível ou de versão não suportada. */
  static AssetWebHandler load(AssetManager assets) {
    // Reads the whole manifest into memory before parsing. Any exception becomes null, including a
    // missing asset, malformed JSON or a required field missing in the constructor, so callers
    // must handle a null handler.
    try (InputStream in = assets.open("pacote/manifesto.json")) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[65536];
      int n;
      while ((n = in.read(chunk)) > 0) {
        buf.write(chunk, 0, n);
      }
      JSONObject manifest = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
      int version = manifest.getInt("versao");
      // Only versions 1 and 2 are accepted, and the constructor parses both the same way.
      if (version != 1 && version != 2) {
        return null;
      }
      return new AssetWebHandler(assets, manifest);
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Header names are case-insensitive, so the map is scanned in full rather than looked up with
   * get; returns the first matching value, or null when the map or the name is absent.
   */
  private static String findHeaderIgnoreCase(Map<String, String> headers, String name) {
    if (headers == null) {
      return null;
    }
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if (name.equalsIgnoreCase(entry.getKey())) {
        return entry.getValue();
      }
    }
    return null;
  }

  int fileCount() {
    return files.size();
  }

  /** Monta a lista de trechos que compõem a faixa pedida; null => blocos não empacotados. */
  private List<Chunk> buildChunks(String path, FileEntry entry, long first, long last) {
    List<Chunk> chunks = new ArrayList<>();
    if (entry.blockIndices == null) {
      // A whole file becomes a single piece inside pacote/ that starts at the requested offset and
      // has the inclusive length last-first+1.
      chunks.add(new Chunk("pacote/" + path, first, last - first + 1));
      return chunks;
    }
    long pos = first;
    while (pos <= last) {
      // Walks the span block by block, and any unpacked block in it makes the whole range
      // unservable. Example: blockSize 1048576, first 1000000, last 1100000 gives block 0 from
      // offset 1000000 for 48576 bytes, then block 1 from offset 0 for 51425 bytes.
      int block = (int) (pos / blockSize);
      if (!entry.blockIndices.contains(block)) {
        return null;
      }
      long blockFirst = block * blockSize;
      long blockLast = Math.min(last, blockFirst + blockSize - 1);
      // Block asset names combine the resource path with the block index zero-padded to six
      // digits.
      chunks.add(new Chunk(String.format(Locale.ROOT, "pacote/b/%s/%06d.bloco", path, block),
          pos - blockFirst, blockLast - pos + 1));
      pos = blockLast + 1;
    }
    return chunks;
  }

  /**
   * Returns null to let the WebView load the request normally. This happens for non-GET or
   * non-https requests, paths outside /assets/, unparsable Range headers, unknown or
   * revision-mismatched paths, unsatisfiable ranges, and spans touching unpacked blocks. Every
   * null returned after the /assets/ prefix check counts as a miss.
   */
  WebResourceResponse intercept(WebResourceRequest request) {
    Uri uri = request.getUrl();
    String pathUri = uri.getPath();
    if (!"GET".equals(request.getMethod()) || pathUri == null || !"https".equals(uri.getScheme())) {
      return null;
    }
    // Caminhos da sidecar nunca são servidos daqui.
    if (pathUri.startsWith("/pwfs-sidecar/")) {
      return null;
    }
    if (!pathUri.startsWith("/assets/")) {
      return null;
    }
    // Strips the 8-character "/assets/" prefix so the rest is the manifest key.
    String path = pathUri.substring(8);
    String rev = uri.getQueryParameter("rev");

    String rangeHeader = findHeaderIgnoreCase(request.getRequestHeaders(), "Range");
    Matcher range = rangeHeader == null ? null : RANGE_PATTERN.matcher(rangeHeader.trim());
    // An absent header counts as valid, but a header that is present and does not match stops
    // interception entirely.
    boolean rangeSintaxeOk = rangeHeader == null || range.matches();
    long first = -1;
    long last = -1;
    if (rangeHeader != null && rangeSintaxeOk) {
      first = Long.parseLong(range.group(1));
      // An empty end group means an open range that runs to the end of the resource.
      if (!range.group(2).isEmpty()) {
        last = Long.parseLong(range.group(2));
      }
    }

    // Só serve do empacotado quando o `?rev=` da URL casa com a revisão do manifesto;
    // caso contrário a requisição segue sem interceptação.
    FileEntry entry = files.get(path);
    List<Chunk> chunks = null;
    long start = 0;
    long end = -1;
    if (entry != null && rev != null && rev.equals(entry.revision) && rangeSintaxeOk) {
      // Defaults to the whole resource, and a range end past the size is clamped, so
      // "bytes=0-999999" on a 500-byte file gives 0-499.
      end = entry.size - 1;
      if (rangeHeader != null) {
        start = first;
        if (last >= 0) {
          end = Math.min(last, entry.size - 1);
        }
      }
      // If start is at or past the size, or after the clamped end, chunks stays null and the
      // request is not intercepted.
      if (start <= end && start < entry.size) {
        chunks = buildChunks(path, entry, start, end);
      }
    }
    if (chunks == null) {
      misses.incrementAndGet();
      return null;
    }

    Map<String, String> headers = new HashMap<>();
    headers.put("Accept-Ranges", "bytes");
    // Inclusive span length; for example, start 100 and end 199 give 100.
    headers.put("Content-Length", Long.toString(end - start + 1));
    headers.put("Cache-Control", "no-store");
    headers.put("Access-Control-Allow-Origin", "*");
    headers.put("Access-Control-Expose-Headers", "Content-Range, Content-Length, Accept-Ranges");
    headers.put("Cross-Origin-Resource-Policy", "cross-origin");

    int status = 200;
    String reason = "OK";
    // Any accepted Range header produces 206 with Content-Range, even one that covers the whole
    // resource, such as "bytes=0-".
    if (rangeHeader != null) {
      headers.put("Content-Range", "bytes " + start + "-" + end + "/" + entry.size);
      status = 206;
      reason = "Partial Content";
    }
    hits.incrementAndGet();
    // No asset is opened here; the stream opens its first piece only when the WebView first reads.
    return new WebResourceResponse("application/octet-stream", null, status, reason, headers,
        new RangeInputStream(assets, chunks, entry.size));
  }

  /** Entrega os trechos em sequência, abrindo um canal por trecho sob pedido. */
  private static final class RangeInputStream extends InputStream {
    private final AssetManager assets;
    private final List<Chunk> chunks;
    private final long totalLength;
    /**
     * Index of the open piece, starting at -1 so the first openNextChunk moves it to 0.
     */
    private int chunkIndex = -1;
    private FileInputStream current;
    private FileChannel channel;
    /**
     * Absolute position in the underlying file, advanced after each read; remaining counts the
     * bytes still to read in the current piece.
     */
    private long channelPos;
    private long remaining;

    RangeInputStream(AssetManager assets, List<Chunk> chunks, long totalLength) {
      this.assets = assets;
      this.chunks = chunks;
      this.totalLength = totalLength;
    }

    private void closeCurrent() throws IOException {
      if (current != null) {
        FileInputStream fis = current;
        current = null;
        channel = null;
        fis.close();
      }
    }

    /**
     * Returns false once every piece has been used. On success the previous stream is closed, and
     * channel, channelPos and remaining describe the new piece.
     */
    private boolean openNextChunk() throws IOException {
      closeCurrent();
      chunkIndex++;
      if (chunkIndex >= chunks.size()) {
        return false;
      }
      Chunk chunk = chunks.get(chunkIndex);
      AssetFileDescriptor afd = assets.openFd(chunk.path);
      try {
        // If creating the stream fails, the descriptor is closed here because nothing else holds
        // it.
        current = afd.createInputStream();
      } catch (IOException e) {
        afd.close();
        throw e;
      }
      // FileChannel com offset explícito não depende do ponteiro de arquivo;
      // afd.getStartOffset() posiciona o trecho dentro do APK.
      channel = current.getChannel();
      channelPos = afd.getStartOffset() + chunk.offset;
      remaining = chunk.length;
      return true;
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) == 1 ? (one[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
      // Loops past pieces that give no bytes; errors while opening are counted before they are
      // rethrown.
      while (remaining <= 0) {
        try {
          if (!openNextChunk()) {
            return -1;
          }
        } catch (IOException | RuntimeException e) {
          // Conta a falha e a propaga.
          errors.incrementAndGet();
          throw e;
        }
      }
      // Never reads past the current piece, so one call returns bytes from a single asset only.
      int toRead = (int) Math.min(len, remaining);
      int got = channel.read(ByteBuffer.wrap(buffer, off, toRead), channelPos);
      // A zero or negative count from the positional read ends the stream and is counted as an
      // error.
      if (got <= 0) {
        errors.incrementAndGet();
        return -1;
      }
      channelPos += got;
      remaining -= got;
      bytesServed.addAndGet(got);
      return got;
    }

    @Override
    public int available() {
      return (int) Math.min(Integer.MAX_VALUE, totalLength);
    }

    @Override
    public long skip(long n) {
      return n;
    }

    @Override
    public void close() throws IOException {
      closeCurrent();
      chunkIndex = chunks.size();
    }
  }
}
