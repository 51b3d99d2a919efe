/*
 * Shows a dialog with a grid of the shelf apps, the remaining apps and a set of shortcuts, six
 * cells to a row. reload() gathers the lists on a background thread, then rebuilds the grid on the
 * UI thread. The generation counter makes sure only the newest load is drawn. A long press opens a
 * popover whose Move and Logo and color actions change saved state and then call reload() again,
 * passing the changed package so focus returns to its cell.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AppsDialog extends Dialog {
private final Activity activity;
private final float scale;
private LinearLayout content;
/**
 * Raised by each reload(); a background load whose token no longer matches is dropped.
 */
private int generation;

AppsDialog(Activity activity){
super(activity,R.style.Selnofen_MenuDialog);
this.activity=activity;
// Used by size() to scale every design pixel value in this dialog.
scale=TvUi.k(activity);
}

@Override protected void onCreate(Bundle savedInstanceState){
super.onCreate(savedInstanceState);
Window w=getWindow();
// Android only accepts window features that are requested before setContentView().
w.requestFeature(Window.FEATURE_NO_TITLE);
w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
w.setDimAmount(0.65f);
LinearLayout root=new LinearLayout(activity);
root.setOrientation(LinearLayout.VERTICAL);
root.setPadding(size(36),size(28),size(20),size(30));
root.setBackground(TvUi.round(0xFF151A23,size(28)));
TextView title=TvUi.text(activity,scale,41,Ui.displaySemibold,0xFFF5F6F8);
title.setText(Ui.tr("Todos os Apps","All Apps"));
title.setPadding(0,0,0,size(24));
root.addView(title);
TvUi.Scroll scroll=new TvUi.Scroll(activity);
content=new LinearLayout(activity);
content.setOrientation(LinearLayout.VERTICAL);
scroll.addView(content);
root.addView(scroll);
setContentView(root);
reload(null);
}

@Override public void show(){
super.show();
// For example, with scale 0.5 the window is 800 by 415 pixels.
getWindow().setLayout(size(1600),size(830));
}

private void reload(String focusPackage){
// Captured so the UI callback can tell whether a newer reload has started since.
int token=++generation;
new Thread(()->{
List<HomeApps.Item> shelf=HomeApps.shelf(activity,false);
List<HomeApps.Item> apps=HomeApps.others(activity);
Set<String> shelfPackages=new HashSet<>();
for(HomeApps.Item item:shelf) shelfPackages.add(item.pkg);
// Removes apps that are already on the shelf, so a package appears in only one of the first two
// sections.
apps.removeIf(item->shelfPackages.contains(item.pkg));
List<HomeApps.Item> shortcuts=HomeApps.allInputs(activity);
List<HomeApps.Item> settings=HomeApps.drawerShortcuts();
// only drawer shortcuts of kinds 9 and 5 are listed
settings.removeIf(item->item.kind!=9&&item.kind!=5);
shortcuts.addAll(settings);
activity.runOnUiThread(()->{
// Does nothing if the dialog has closed, a newer reload has run or the activity is finishing.
if(!isShowing()||generation!=token||activity.isFinishing()) return;
content.removeAllViews();
addSection(Ui.tr("Prateleira","Shelf"),shelf);
addSection("",apps);
addSection(Ui.tr("Atalhos","Shortcuts"),shortcuts);
// Cells are tagged with item.pkg in addSection(), so this finds the cell of the app that was just
// moved or edited.
View focus=focusPackage==null?null:content.findViewWithTag(focusPackage);
if(focus!=null) focus.requestFocus();else content.requestFocus(View.FOCUS_DOWN);
});
},"selnofen-apps").start();
}

private void addSection(String title,List<HomeApps.Item> items){
// An empty list adds neither a header nor any rows.
if(items.isEmpty()) return;
if(!title.isEmpty()){
TextView section=TvUi.text(activity,scale,25,Ui.semibold,0x99F5F6F8);
section.setText(title);
section.setPadding(0,size(8),0,size(12));
content.addView(section);
}
LinearLayout row=null;
for(int i=0;i<items.size();i++){
// Every sixth item starts a new row, so 14 items give rows of 6, 6 and 2. Because i is 0 on the
// first pass, row is never null when it is used below.
if(i%6==0){row=new LinearLayout(activity);content.addView(row);}
HomeApps.Item item=items.get(i);
LinearLayout cell=new LinearLayout(activity);
cell.setOrientation(LinearLayout.VERTICAL);
cell.setGravity(Gravity.CENTER_HORIZONTAL);
cell.setPadding(size(8),size(8),size(8),size(8));
cell.setContentDescription(item.label);
cell.setTag(item.pkg);
// A tile is cropped to fill the cell, a logo is fitted with padding, and an item with neither gets
// a symbol icon.
if(item.tile!=null||item.logo!=null){
ImageView icon=new ImageView(activity);
icon.setScaleType(item.tile!=null?ImageView.ScaleType.CENTER_CROP:ImageView.ScaleType.FIT_CENTER);
icon.setImageBitmap(item.tile!=null?item.tile:item.logo);
if(item.tile==null) icon.setPadding(size(27),size(24),size(27),size(24));
cell.addView(icon,new LinearLayout.LayoutParams(-1,size(108)));
}else cell.addView(new TvUi.Icon(activity,item.symbol,40*scale),new LinearLayout.LayoutParams(-1,size(108)));
TextView label=TvUi.text(activity,scale,20,Ui.medium,0xFFF5F6F8);
label.setText(item.label);
label.setGravity(Gravity.CENTER);
label.setSingleLine(true);
label.setEllipsize(TextUtils.TruncateAt.END);
// Hidden from accessibility because the cell's content description already gives the label.
label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
cell.addView(label,new LinearLayout.LayoutParams(-1,size(38)));
TvUi.softFocus(cell,scale,size(14));
cell.setOnClickListener(v->{
// The dialog is only dismissed when the open succeeds; otherwise it stays open and shows a toast.
if(HomeApps.open(activity,item,v,0,0,v.getWidth(),v.getHeight())) dismiss();
else Toast.makeText(activity,Ui.tr("Não deu para abrir ","Couldn't open ")+item.label,Toast.LENGTH_SHORT).show();
});
// Only items with a package get the options popover.
if(item.pkg!=null) cell.setOnLongClickListener(v->{
showAppOptions(v,item);
return true;
});
LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(size(240),size(165));
params.rightMargin=size(14);
params.bottomMargin=size(14);
row.addView(cell,params);
}
}

private void showAppOptions(View anchor,HomeApps.Item item){
Rect rect=new Rect();
anchor.getDrawingRect(rect);
int[] location=new int[2];
anchor.getLocationOnScreen(location);
// Turns the view-local drawing rect into screen coordinates for the popover anchor.
rect.offset(location[0],location[1]);
List<String> labels=new ArrayList<>();
List<Runnable> actions=new ArrayList<>();
List<String> shelf=HomeApps.shelfPackages(activity);
// Move is only offered when the shelf has at least two entries and this app is one of them.
if(shelf.size()>1&&shelf.contains(item.pkg)){
labels.add(Ui.tr("Mover","Move"));
actions.add(()->moveShelfApp(item,shelf));
}
labels.add(Ui.tr("Logo e cor","Logo and color"));
actions.add(()->CustomTiles.edit(activity,item.pkg,item.label,()->reload(item.pkg)));
labels.add(Ui.tr("Configurações do app","App settings"));
actions.add(()->openAppSettings(item.pkg));
labels.add(Ui.tr("Sair","Close"));
// Close does nothing, but it keeps labels and actions at the same indexes.
actions.add(()->{});
TvUi.popover(activity,anchor,rect,item.label,labels.toArray(new String[0]),index->actions.get(index).run(),false,true);
}

private void moveShelfApp(HomeApps.Item item,List<String> order){
int size=order.size();
String[] positions=new String[size];
// The labels run from 1 while which runs from 0, so with four apps choosing "3" gives which equal
// to 2.
for(int i=0;i<size;i++) positions[i]=String.valueOf(i+1);
new AlertDialog.Builder(activity,R.style.Selnofen_MenuDialog)
.setTitle(Ui.tr("Mover","Move")+" · "+item.label)
.setSingleChoiceItems(positions,order.indexOf(item.pkg),(dialog,which)->{
dialog.dismiss();
order.remove(item.pkg);
// The app is removed before it is inserted, so index which points into the shortened list. For
// example, [a,b,c] moving a to "3" becomes [b,c] and then [b,c,a].
order.add(which,item.pkg);
Prefs.setShelf(order);
reload(item.pkg);
})
.show();
}

private void openAppSettings(String packageName){
try{
activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",packageName,null)));
}catch(RuntimeException e){
Toast.makeText(activity,Ui.tr("Esta TV não abre os ajustes do app.","This TV can't open the app's settings."),Toast.LENGTH_SHORT).show();
}
}

private int size(int pixels){
// For example, with scale 1.5, size(28) returns 42.
return Math.round(pixels*scale);
}
}
