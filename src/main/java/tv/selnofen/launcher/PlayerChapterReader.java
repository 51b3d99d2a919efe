/*
 * Fetches small byte ranges of a stream source over HTTP for chapter reading. Each read validates
 * its arguments, opens a connection without following redirects, forwards only permitted source
 * headers and requests exactly the given range. A 416 response yields an empty array. A 206
 * response must report a Content-Range that starts at the requested offset and spans no more than
 * the requested count. The read aborts with InterruptedException whenever the supplier reports
 * false or the thread is interrupted, checking before, during and after reading.
 */
package tv.selnofen.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlayerChapterReader implements PlayerChapters.Reader, AutoCloseable {
    /**
     * active holds the connection of the read in progress; it is volatile so that close() on
     * another thread sees it.
     */
    private final StremioStreams.Source source; private final BooleanSupplier current; private volatile HttpURLConnection active;
    /**
     * The supplier tells whether this reader still belongs to the current playback, and a false
     * value ends reads early.
     */
    PlayerChapterReader(StremioStreams.Source source, BooleanSupplier current){this.source=source;this.current=current;}
    // Reads a byte range from the source; a plain 200 is accepted only for a read from offset 0
    @Override public byte[] read(long start,int count) throws Exception { if(start<0||count<1||count>65536||start>Long.MAX_VALUE-count||!current.getAsBoolean()||Thread.currentThread().isInterrupted())throw new InterruptedException(); URL url=new URL(source.url); if(!StreamPolicy.web(source.url,true))throw new IOException("unsupported_source"); HttpURLConnection c=(HttpURLConnection)url.openConnection(); active=c; try { c.setInstanceFollowRedirects(false); c.setConnectTimeout(4000); c.setReadTimeout(4000); c.setRequestProperty("User-Agent","SelnofenTV-Launcher/1.8.40"); for(Map.Entry<String,String> e:source.headers.entrySet()) if(PlaybackPolicy.allowedHeader(e.getKey(),e.getValue()))c.setRequestProperty(e.getKey(),e.getValue()); c.setRequestProperty("Range","bytes="+start+"-"+(start+count-1L)); c.setRequestProperty("Accept-Encoding","identity"); int code=c.getResponseCode(); if(code==416)return new byte[0]; if(code!=206&&!(code==200&&start==0))throw new IOException("range_unavailable"); if(code==206){String range=c.getHeaderField("Content-Range"); Matcher m=Pattern.compile("bytes ([0-9]+)-([0-9]+)/(?:[0-9]+|\\*)").matcher(range==null?"":range); if(!m.matches())throw new IOException("range_mismatch"); long first=Long.parseLong(m.group(1)),last=Long.parseLong(m.group(2)); if(first!=start||last<first||last-first>=count)throw new IOException("range_mismatch");} try(InputStream in=c.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[Math.min(8192,count)];while(output.size()<count){int read=in.read(buffer,0,Math.min(buffer.length,count-output.size()));if(read<=0)break;if(!current.getAsBoolean()||Thread.currentThread().isInterrupted())throw new InterruptedException();output.write(buffer,0,read);}if(!current.getAsBoolean())throw new InterruptedException();return output.toByteArray();}}finally{active=null;c.disconnect();}}
    /**
     * Disconnecting from another thread makes a blocked read fail; the read itself also
     * disconnects in its finally block and clears active.
     */
    @Override public void close(){HttpURLConnection c=active;if(c!=null)c.disconnect();}
}
