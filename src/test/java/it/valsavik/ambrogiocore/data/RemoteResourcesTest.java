/*
 * Exercises four JSON resource managers (main menu, robots, news and manuals), first on their
 * bundled copies and then after start() downloads from the WebService run by the class rule.
 * Further tests cover the locale-specific file, hand-written local files of unusual shape in the
 * files directory, and the manual list's ordering, lookups and PDF download through Downloader.
 * The singletons are reset before each test, so each instance() call builds a new manager from the
 * files as they are then.
 */
package it.valsavik.ambrogiocore.data;

import static org.junit.Assert.*;

import android.content.Context;

import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;
import it.valsavik.ambrogiocore.application.model.mainmenu.MainMenuResourceManager;
import it.valsavik.ambrogiocore.application.model.manuals.Manual;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.news.NewsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.library.utility.Downloader;
import it.valsavik.ambrogiocore.library.utility.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JSON resources: bundled copies, downloads from the web-service stand-in, manuals. */
@RunWith(RobolectricTestRunner.class)
public class RemoteResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @ClassRule
    public static final WebServiceRule server = new WebServiceRule();

    @Before
    public void freshManagers() throws Exception {
        // Resetting all four managers means no test sees data another test downloaded or wrote.
        Singletons.reset(MainMenuResourceManager.class, RobotsResourceManager.class,
                NewsResourceManager.class, ManualsResourceManager.class);
    }

    @Test
    public void managersLoadBundledCopyThenDownloadAndTellListeners() {
        MainMenuResourceManager menu = MainMenuResourceManager.instance(context);
        RobotsResourceManager robots = RobotsResourceManager.instance(context);
        NewsResourceManager news = NewsResourceManager.instance(context);
        ManualsResourceManager manuals = ManualsResourceManager.instance(context);

        // These bundled values differ from the downloaded ones asserted after start(), so the
        // second set of checks proves new data was loaded.
        assertEquals(1, menu.getActionsInSection("help").size());
        assertEquals(3, robots.getRobotByProgramID((byte) 0x01).getActions().size());
        assertFalse(robots.getRobotByProgramID((byte) 0xCD).needsAuthentication());
        assertTrue(robots.getRobotByProgramID((byte) 0x02).getActions().isEmpty());
        assertEquals("Welcome", news.getList().get(0).getTitle());
        assertEquals(1, manuals.getListByModel("L200").size());

        List<RemoteResourcesManager> told = new ArrayList<>();
        List<RemoteResourcesManager> all = Arrays.asList(menu, robots, news, manuals);
        // Each manager gets a listener that appends the manager itself to told. The later equality
        // with all requires each manager to call its listener exactly once, in the order they were
        // started.
        for (RemoteResourcesManager manager : all) {
            manager.addListener(told::add);
            assertTrue(manager.start());
        }

        assertEquals(all, told);
        assertEquals("Dealers", menu.getActionsInSection("help").get(1).getString("title"));
        assertEquals(2, robots.getRobotByProgramID((byte) 0x02).getActions().size());
        assertEquals("New firmware for L200", news.getList().get(0).getTitle());
        assertEquals(2, manuals.getListByModel("L200").size());
    }

    @Test
    public void localizedFileWinsOverGeneralOne() {
        // The default locale is process-wide, so it is restored in finally even when an assertion
        // fails.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.ITALIAN);
        try {
            NewsResourceManager news = NewsResourceManager.instance(context);
            assertTrue(news.start());
            // An Italian title proves that, under the Italian locale, the localized news file was
            // chosen over the general one.
            assertEquals("Nuovo firmware per L200", news.getList().get(0).getTitle());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void localCopiesWithOddShapesStillLoad() throws Exception {
        // The managers built afterwards load the files written here in place of their bundled
        // copies, as the assertions show.
        File folder = new File(context.getFilesDir(), "resources");
        folder.mkdirs();
        // a model without id among ones with ids
        String manual = "\"list\":[{\"lang\":\"en\",\"revision\":1}],\"programids\":";
        // Model B has no id key. Both models still load, and program 01 maps to model A.
        write(new File(folder, "manuals.json"), "{\"manuals\":{\"A\":{\"id\":1," + manual + "[\"01\"]},\"B\":{" + manual + "[\"02\"]}}}");
        ManualsResourceManager manuals = ManualsResourceManager.instance(context);
        assertEquals(2, manuals.getList().size());
        assertEquals("A", manuals.getModelByProgramId((byte) 0x01));

        // a section of another type keeps its rows; no sections at all gives no rows
        write(new File(folder, "menu.json"), "{\"sections\":[{\"type\":\"extra\",\"rows\":[{\"type\":\"home\"}]}]}");
        MainMenuResourceManager menu = MainMenuResourceManager.instance(context);
        assertEquals("extra", menu.getSections().get(0).getString("type"));
        assertEquals(1, menu.getActionsInSection("extra").size());
        // An object with no sections key is written, and the singleton is reset so instance()
        // rereads the file. Asking for the help section then gives an empty list rather than
        // failing.
        write(new File(folder, "menu.json"), "{}");
        Singletons.reset(MainMenuResourceManager.class);
        assertTrue(MainMenuResourceManager.instance(context).getActionsInSection("help").isEmpty());
    }

    /**
     * Replaces the file's content with the text's UTF-8 bytes, creating the file if it is absent.
     */
    private static void write(File file, String text) throws Exception {
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void manualsOrderedByIdFilteredAndDownloaded() throws Exception {
        ManualsResourceManager manuals = ManualsResourceManager.instance(context);

        List<Manual> list = manuals.getList();
        // CommBox has id 1 and comes first, though the file lists L200 (id 2) first.
        assertEquals("CommBox", list.get(0).model);
        assertEquals("L200", list.get(1).model);
        // Model lookup ignores case: "l200" matches the L200 entry.
        assertEquals(1, manuals.getListByModel("l200").size());
        assertEquals("CommBox", manuals.getListByProgramID(0xCD).get(0).model);
        // Program id 0x7F matches no manual, so an empty list comes back rather than null.
        assertTrue(manuals.getListByProgramID(0x7F).isEmpty());
        // L200 lists program ids 1 and 2, returned in that order.
        assertEquals(Arrays.asList(1, 2), manuals.getProgramidsSupportedByModel("L200"));
        assertEquals("L200", manuals.getModelByProgramId((byte) 0x02));
        assertNull(manuals.getModelByProgramId((byte) 0x7F));

        Manual manual = list.get(1);
        File pdf = manuals.getManualPath(context, manual);
        // last keeps the latest progress value, and a callback with an error stores -2. A finished
        // download therefore leaves exactly 1.0, which a failure cannot fake.
        float[] last = {-1};
        assertTrue(Downloader.download(manuals.getManualUrl(context, manual), pdf.getPath(),
                (p, e) -> last[0] = e == null ? p : -2));
        assertEquals(1.0f, last[0], 0);
        // The file starts with the %PDF- header, so the server's PDF body reached disk.
        assertTrue(FileUtility.getStringFromFile(pdf.getPath()).startsWith("%PDF-"));

        // A missing file fails and leaves nothing behind.
        manual.revision = 9;
        File missing = manuals.getManualPath(context, manual);
        assertFalse(Downloader.download(manuals.getManualUrl(context, manual), missing.getPath(), null));
        assertFalse(missing.exists());
    }
}
