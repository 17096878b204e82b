/*
 * Adapts the platform Screen's event-object and extract-style render API back to int-based input
 * handlers and render/renderBackground methods that subclasses override. Each platform callback
 * forwards to an overridable legacy method. That method's default implementation converts back and
 * calls the platform super method, so a subclass override that calls super completes the round
 * trip. Key and mouse events are parked in DrmInput holders for the duration of the legacy call.
 * The modifier and control, shift and alt checks all read DrmInput.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Rendering runs extractRenderState to render to super.extractRenderState, and extractBackground
 * to renderBackground to super.extractBackground, so overriding render without calling super skips
 * the platform's own drawing. init and resize take a Minecraft argument but use only width and
 * height. keyPressed, keyReleased and mouseClicked save the previous DrmInput value, install the new
 * one, and restore it or remove it in finally, so a nested dispatch or a thrown exception leaves the
 * outer state intact. charTyped splits the code point with Character.toChars, so U+1F600 arrives as two
 * surrogate chars, and the result is true if either was handled.
 */
public abstract class DrmScreen extends Screen{protected DrmScreen(Component text){super(text);}@Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){render(graphics,mouseX,mouseY,partialTick);}public void render(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){super.extractRenderState(graphics,mouseX,mouseY,partialTick);}public void renderBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){super.extractBackground(graphics,mouseX,mouseY,partialTick);}@Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){renderBackground(graphics,mouseX,mouseY,partialTick);}public void renderTransparentBackground(GuiGraphicsExtractor graphics){super.extractTransparentBackground(graphics);}public void init(Minecraft minecraft,int width,int height){super.init(width,height);}public void resize(Minecraft minecraft,int width,int height){super.resize(width,height);}public static boolean hasControlDown(){return DrmInput.hasControlDown();}public static boolean hasShiftDown(){return DrmInput.hasShiftDown();}public static boolean hasAltDown(){return DrmInput.hasAltDown();}public static boolean isSelectAll(int key){return key==GLFW.GLFW_KEY_A&&hasControlDown();}public static boolean isCopy(int key){return key==GLFW.GLFW_KEY_C&&hasControlDown();}public static boolean isPaste(int key){return key==GLFW.GLFW_KEY_V&&hasControlDown();}public static boolean isCut(int key){return key==GLFW.GLFW_KEY_X&&hasControlDown();}@Override public boolean keyPressed(KeyEvent event){KeyEvent old=DrmInput.KEY.get();DrmInput.KEY.set(event);try{return keyPressed(DrmInput.legacyKey(event.key()),event.keycode(),DrmInput.legacyModifiers());}finally{if(old==null)DrmInput.KEY.remove();else DrmInput.KEY.set(old);}}public boolean keyPressed(int key,int scancode,int modifiers){return super.keyPressed(DrmInput.key(key,scancode,modifiers));}@Override public boolean keyReleased(KeyEvent event){KeyEvent old=DrmInput.KEY.get();DrmInput.KEY.set(event);try{return keyReleased(DrmInput.legacyKey(event.key()),event.keycode(),DrmInput.legacyModifiers());}finally{if(old==null)DrmInput.KEY.remove();else DrmInput.KEY.set(old);}}public boolean keyReleased(int key,int scancode,int modifiers){return super.keyReleased(DrmInput.key(key,scancode,modifiers));}@Override public boolean charTyped(CharacterEvent event){char[] chars=Character.toChars(event.codepoint());boolean handled=false;for(char value:chars)handled|=charTyped(value,DrmInput.legacyModifiers());return handled;}public boolean charTyped(char value,int modifiers){return super.charTyped(new CharacterEvent(value));}@Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){MouseButtonEvent oldEvent=DrmInput.MOUSE.get();boolean oldDouble=DrmInput.DOUBLE.get();DrmInput.MOUSE.set(event);DrmInput.DOUBLE.set(doubleClick);try{return mouseClicked(event.x(),event.y(),DrmInput.legacyButton(event.button()));}finally{if(oldEvent==null)DrmInput.MOUSE.remove();else DrmInput.MOUSE.set(oldEvent);DrmInput.DOUBLE.set(oldDouble);}}public boolean mouseClicked(double mouseX,double mouseY,int button){return super.mouseClicked(DrmInput.mouse(mouseX,mouseY,button),DrmInput.DOUBLE.get());}@Override public boolean mouseReleased(MouseButtonEvent event){return mouseReleased(event.x(),event.y(),DrmInput.legacyButton(event.button()));}public boolean mouseReleased(double mouseX,double mouseY,int button){return super.mouseReleased(DrmInput.mouse(mouseX,mouseY,button));}@Override public boolean mouseDragged(MouseButtonEvent event,double deltaX,double deltaY){return mouseDragged(event.x(),event.y(),DrmInput.legacyButton(event.button()),deltaX,deltaY);}public boolean mouseDragged(double mouseX,double mouseY,int button,double deltaX,double deltaY){return super.mouseDragged(DrmInput.mouse(mouseX,mouseY,button),deltaX,deltaY);}}
