package com.ixberix.insta_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Helpers.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void AllowGrantedOpensMainScreenWithFolders() {
        Host App1 = new Host();
        App1.Allow(true);
        assertTrue(App1.Top() instanceof MainActivity);
        assertTrue(new File(App.ImagePath).isDirectory());
        System.out.println(Host.Texts(App1.Top().getWindow().getDecorView()));
    }
}
