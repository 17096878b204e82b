/*
 * Wraps the platform single-line text field so callers can override int-based key, character and
 * mouse handlers instead of the event-object ones. The three constructors pass straight through to
 * the platform component. Each event override routes through DrmInput the same way the compat
 * screen does.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Dispatch runs platform event, then legacy int overload, then DrmInput.key or DrmInput.mouse,
 * then the platform super handler. During keyPressed the raw KeyEvent sits in DrmInput.KEY. During
 * mouseClicked the event and the double-click flag sit in DrmInput.MOUSE and DrmInput.DOUBLE. The
 * int-form mouseClicked reads DOUBLE to rebuild the platform call, so it sees the real flag only
 * when reached from the event form. The previous values come back in finally, and keyReleased,
 * mouseReleased and mouseDragged install nothing. A supplementary character is split into two
 * chars, each sent as its own CharacterEvent.
 */
public class EditBox extends net.minecraft.client.gui.components.EditBox{public EditBox(Font font,int x,int y,int width,int height,Component message){super(font,x,y,width,height,message);}public EditBox(Font font,int width,int height,Component message){super(font,width,height,message);}public EditBox(Font font,int x,int y,int width,int height,net.minecraft.client.gui.components.EditBox previous,Component message){super(font,x,y,width,height,previous,message);}@Override public boolean keyPressed(KeyEvent event){KeyEvent old=DrmInput.KEY.get();DrmInput.KEY.set(event);try{return keyPressed(DrmInput.legacyKey(event.key()),event.keycode(),DrmInput.legacyModifiers());}finally{if(old==null)DrmInput.KEY.remove();else DrmInput.KEY.set(old);}}public boolean keyPressed(int key,int scancode,int modifiers){return super.keyPressed(DrmInput.key(key,scancode,modifiers));}@Override public boolean keyReleased(KeyEvent event){return keyReleased(DrmInput.legacyKey(event.key()),event.keycode(),DrmInput.legacyModifiers());}public boolean keyReleased(int key,int scancode,int modifiers){return super.keyReleased(DrmInput.key(key,scancode,modifiers));}@Override public boolean charTyped(CharacterEvent event){char[] chars=Character.toChars(event.codepoint());boolean handled=false;for(char value:chars)handled|=charTyped(value,DrmInput.legacyModifiers());return handled;}public boolean charTyped(char value,int modifiers){return super.charTyped(new CharacterEvent(value));}@Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){MouseButtonEvent oldEvent=DrmInput.MOUSE.get();boolean oldDouble=DrmInput.DOUBLE.get();DrmInput.MOUSE.set(event);DrmInput.DOUBLE.set(doubleClick);try{return mouseClicked(event.x(),event.y(),DrmInput.legacyButton(event.button()));}finally{if(oldEvent==null)DrmInput.MOUSE.remove();else DrmInput.MOUSE.set(oldEvent);DrmInput.DOUBLE.set(oldDouble);}}public boolean mouseClicked(double mouseX,double mouseY,int button){return super.mouseClicked(DrmInput.mouse(mouseX,mouseY,button),DrmInput.DOUBLE.get());}@Override public boolean mouseReleased(MouseButtonEvent event){return mouseReleased(event.x(),event.y(),DrmInput.legacyButton(event.button()));}public boolean mouseReleased(double mouseX,double mouseY,int button){return super.mouseReleased(DrmInput.mouse(mouseX,mouseY,button));}@Override public boolean mouseDragged(MouseButtonEvent event,double deltaX,double deltaY){return mouseDragged(event.x(),event.y(),DrmInput.legacyButton(event.button()),deltaX,deltaY);}public boolean mouseDragged(double mouseX,double mouseY,int button,double deltaX,double deltaY){return super.mouseDragged(DrmInput.mouse(mouseX,mouseY,button),deltaX,deltaY);}}
