/*
 * Static helpers for playback: clamping seek targets, filtering forwarded request headers and
 * mapping error codes to user messages.
 */
package tv.selnofen.launcher;

final class PlaybackPolicy {
    /**
     * Example: seek(5000, 10000, 12000) gives min(15000, 11000) = 11000. With no known duration,
     * only the lower clamp to 0 applies.
     */
    static long seek(long current,long delta,long duration){long n=Math.max(0L,current+delta);return duration>0L?Math.min(n,Math.max(0L,duration-1000L)):n;}
    /**
     * Forwards only User-Agent, Referer and Origin, with values of at most 2048 characters and no
     * CR or LF.
     */
    static boolean allowedHeader(String n,String v){return n!=null&&v!=null&&v.length()<=2048&&!v.contains("\r")&&!v.contains("\n")&&(n.equalsIgnoreCase("User-Agent")||n.equalsIgnoreCase("Referer")||n.equalsIgnoreCase("Origin"));}
    static String message(int code){if(code==2004) return "The source rejected this request or is no longer available. Try another stream.";if(code==2001||code==2002)return "Couldn't reach this stream. Check your connection or choose another source.";if(code>=3000&&code<5000)return "This source's video or audio format isn't supported on this TV. Choose another stream or open it in Stremio.";return "This stream couldn't play. Retry, choose another source or open it in Stremio.";}
}
