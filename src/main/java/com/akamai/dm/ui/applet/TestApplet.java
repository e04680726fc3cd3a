/*
 * Small test applet with one button that shows a confirmation dialog, plus a Swing timer firing
 * every ten seconds into the same handler, which destroy stops. String.valueOf turns a null action
 * command into "null", so events without the "Test" command, such as the timer's, only request
 * focus.
 */
package com.akamai.dm.ui.applet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class TestApplet extends JApplet implements ActionListener
{
    private Timer timer;

    public void init()
    {
        JButton btn = new JButton("Test");
        btn.setActionCommand("Test");
        btn.addActionListener(this);
        getContentPane().add(btn, BorderLayout.CENTER);
        timer = new Timer(10000, this);
        timer.start();
    }

    public void destroy()
    {
        timer.stop();
    }

    public void actionPerformed(ActionEvent e)
    {
        System.out.println("Event:" + e);
        String cmd = String.valueOf(e.getActionCommand());
        if (cmd.equals("Test"))    
        {
            JOptionPane.showMessageDialog(this, "Button click accepted");
        }  else {
            this.requestFocus();
        }
    }
}
