package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
    @Before
    public void setUp() throws Exception {
        prepareDevice();
    }

    @Test
    public void firstLaunchCopiesTheExampleAndListsIt() throws Exception {
        ProjectActivity list = startProjectList();
        assertTrue(new File(projectDir("Welcome"), "project.xml").exists());
        assertNotNull(findText(list.getWindow().getDecorView(), "Welcome"));
        MainActivity main = openProject(list, "Welcome");
        assertEquals(2, main.segmentGetManager(null).getSegments().size());
    }
}
