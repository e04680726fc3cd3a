/*
 * Opens TestApplet with no parameters, clicks its Test button and answers the "Button click
 * accepted" dialog with OK.
 */
package com.akamai.dm.ui.applet;

import com.akamai.dm.TestSupport;

import host.AppletLauncher;

import java.util.HashMap;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

public class TestAppletTest
{
   @Test
   void testButtonShowsItsDialog() throws Exception
   {
      AppletLauncher page = AppletLauncher.launch(TestApplet.class.getName(), new HashMap<>());
      TestSupport.click(TestSupport.find(page.getApplet(), JButton.class, "Test"));
      TestSupport.answer("Button click accepted", "OK");
      page.close();
   }
}
