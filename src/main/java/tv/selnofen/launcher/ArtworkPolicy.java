/*
 * Chooses image sizes for artwork. It rewrites image.tmdb.org URLs to a size segment that fits the
 * target surface width. It also works out the size to request for a target area, and the size to
 * decode an image to within a pixel budget.
 */
package tv.selnofen.launcher;

final class ArtworkPolicy{
static String url(String url,int surfaceWidth){
// URLs with the w300 or w92 sizes, and URLs from other hosts, are returned unchanged.
if(url!=null&&url.startsWith("https://image.tmdb.org/t/p/")&&!url.contains("/w300/")&&!url.contains("/w92/")){
String size;
if(url.contains("/original/")){
// An original PNG stays original above a width of 500 and otherwise becomes w500. Other originals
// become w1280 up to a width of 1280.
if(url.endsWith(".png")) size=surfaceWidth>500?"original":"w500";
else size=surfaceWidth<=1280?"w1280":"original";
}else size=surfaceWidth<=185?"w185":surfaceWidth<=342?"w342":surfaceWidth<=500?"w500":"w780";
url=url.replaceFirst("/t/p/[^/]+/","/t/p/"+size+"/");
}
return url;
}
static String url(String url,int surfaceWidth,boolean sharp){
// A sharp request on a surface wider than 780 always asks for the original.
if(sharp&&surfaceWidth>780&&url!=null&&url.startsWith("https://image.tmdb.org/t/p/"))
 return url.replaceFirst("/t/p/[^/]+/","/t/p/original/");
return url(url,surfaceWidth);
}
static int[] requestDimensions(int maxWidth,int maxHeight,boolean detail){
// For example, 1000 by 600 without detail is padded by a tenth to 1100 by 660.
if(!detail||maxWidth<200||maxWidth<=maxHeight)
 return new int[]{Math.min(3840,Math.round(maxWidth*1.1f)),Math.min(2160,Math.round(maxHeight*1.1f))};
// wide targets get a width between 1280 and 1920, height follows the aspect ratio
int width=Math.min(1920,Math.max(1280,maxWidth*2));
// For example, 800 by 450 gives a width of 1600 and a height of 450*1600/800, which is 900.
return new int[]{width,Math.max(1,Math.min(1080,Math.round((float)(maxHeight*width)/maxWidth)))};
}
static int[] dimensions(int originalWidth,int originalHeight,int maxWidth,int maxHeight,long maxPixels){
// pixel budget: 1/32 of maxPixels, kept between 1048576 and 8294400
long budget=Math.max(1048576,maxPixels/32);
if(budget>8294400) budget=8294400;
// Takes the larger ratio so the result covers both maximums, and capping it at 1 means the image
// is never enlarged.
double maximum=Math.max(maxWidth/(double)originalWidth,maxHeight/(double)originalHeight);
double exact=Math.min(1,maximum);
double budgeted=Math.sqrt(budget/((double)originalWidth*(double)originalHeight));
// For example, 4000 by 3000 into 1920 by 1080 with a budget of 8000000 takes scale 0.48 over the
// budget's 0.816, giving 1920 by 1440.
double scale=Math.min(exact,budgeted);
return new int[]{Math.max(1,(int)Math.floor(originalWidth*scale)),Math.max(1,(int)Math.floor(originalHeight*scale))};
}
}
