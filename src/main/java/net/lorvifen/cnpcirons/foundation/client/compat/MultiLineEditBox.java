/*
 * Wraps the platform multi-line text area with a fixed constructor and the same int-based key,
 * character and mouse overloads as the single-line wrapper, routed through DrmInput. It also
 * exposes the protected scroll limit and content rendering under older method names.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The constructor fixes the remaining platform arguments to constant values, so callers choose
 * only position, size, placeholder and message. getMaxScrollAmount returns maxScrollAmount(), and
 * renderContents calls extractContents. There is no keyReleased bridge, so releases go straight to
 * the platform handler. keyPressed parks its event in DrmInput.KEY, and mouseClicked parks its
 * event and double-click flag in DrmInput.MOUSE and DrmInput.DOUBLE; each restores the prior value
 * in finally. A code point above U+FFFF is passed on as two separate CharacterEvents, and the call
 * returns true if either was handled.
 */
public class MultiLineEditBox extends net.minecraft.client.gui.components.MultiLineEditBox{public MultiLineEditBox(Font font,int x,int y,int width,int height,Component placeholder,Component message){super(font,x,y,width,height,placeholder,message,-2039584,true,-3092272,false,false);}public int getMaxScrollAmount(){return maxScrollAmount();}protected void renderContents(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){super.extractContents(graphics,mouseX,mouseY,partialTick);}@Override public boolean keyPressed(KeyEvent event){KeyEvent old=DrmInput.KEY.get();DrmInput.KEY.set(event);try{return keyPressed(DrmInput.legacyKey(event.key()),event.keycode(),DrmInput.legacyModifiers());}finally{if(old==null)DrmInput.KEY.remove();else DrmInput.KEY.set(old);}}public boolean keyPressed(int key,int scancode,int modifiers){return super.keyPressed(DrmInput.key(key,scancode,modifiers));}@Override public boolean charTyped(CharacterEvent event){char[] chars=Character.toChars(event.codepoint());boolean handled=false;for(char value:chars)handled|=charTyped(value,DrmInput.legacyModifiers());return handled;}public boolean charTyped(char value,int modifiers){return super.charTyped(new CharacterEvent(value));}@Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){MouseButtonEvent oldEvent=DrmInput.MOUSE.get();boolean oldDouble=DrmInput.DOUBLE.get();DrmInput.MOUSE.set(event);DrmInput.DOUBLE.set(doubleClick);try{return mouseClicked(event.x(),event.y(),DrmInput.legacyButton(event.button()));}finally{if(oldEvent==null)DrmInput.MOUSE.remove();else DrmInput.MOUSE.set(oldEvent);DrmInput.DOUBLE.set(oldDouble);}}public boolean mouseClicked(double mouseX,double mouseY,int button){return super.mouseClicked(DrmInput.mouse(mouseX,mouseY,button),DrmInput.DOUBLE.get());}@Override public boolean mouseReleased(MouseButtonEvent event){return mouseReleased(event.x(),event.y(),DrmInput.legacyButton(event.button()));}public boolean mouseReleased(double mouseX,double mouseY,int button){return super.mouseReleased(DrmInput.mouse(mouseX,mouseY,button));}@Override public boolean mouseDragged(MouseButtonEvent event,double deltaX,double deltaY){return mouseDragged(event.x(),event.y(),DrmInput.legacyButton(event.button()),deltaX,deltaY);}public boolean mouseDragged(double mouseX,double mouseY,int button,double deltaX,double deltaY){return super.mouseDragged(DrmInput.mouse(mouseX,mouseY,button),deltaX,deltaY);}}
