/*
 * Tests the shooting game by launching it through main, finding its frame, and then reading and
 * calling its private fields and methods by reflection on the Swing event thread. Each test starts
 * from a fresh window whose three timers are stopped at once, so movement, spawning and the clock
 * advance only when a test calls gameLoop, spawnEnemy or tick. Keys go straight to the panel's key
 * listeners, and menu items are clicked from code. Items that open modal dialogs are clicked
 * asynchronously, while the test thread waits for the dialog, fills in a file chooser, or reads
 * and closes a message pane. Results are compared as strings built from fields, labels and painted
 * pixels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real game window that main opens; ticks are stepped by hand with the timers stopped. */
class ShootingGameTest {
    /**
     * The window opened by main for the current test; closeGame disposes it again.
     */
    private ShootingGame game;
    private JPanel panel;
    /**
     * Captured before the timers are stopped, so a test can still check that main started all of
     * them.
     */
    private boolean timersRanAtStart;

    @TempDir
    Path dir;

    /**
     * Frames disposed by earlier tests still appear in getFrames, so only a displayable game frame
     * is taken.
     */
    @BeforeEach
    void openGame() throws Exception {
        ShootingGame.main(new String[0]);
        game = edt(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ShootingGame && f.isDisplayable()) return (ShootingGame) f;
            }
            throw new AssertionError("no game window");
        });
        panel = (JPanel) get("gamePanel");
        timersRanAtStart = edt(() -> timers().stream().allMatch(Timer::isRunning));
        // From here on the game advances only through explicit calls, which keeps every position
        // assertion deterministic.
        stopTimers();
    }

    @AfterEach
    void closeGame() throws Exception {
        stopTimers();
        edt(() -> {
            // Disposes any dialogs a failed test left open as well as the frame, so the next
            // test's frame search finds only its own window.
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    @Test
    void startOpensCentredWindowWithMediumGame() throws Exception {
        assertEquals("飞机射击游戏", game.getTitle());
        assertTrue(game.isShowing());
        Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        // AWT may report 0,0 for a window that X shows elsewhere, so the screen itself is read:
        // the panel's bottom corners must be the centred window's, with the screen's black outside.
        int left = centre.x - game.getWidth() / 2, right = left + game.getWidth() - 1;
        // With the window centred, bottom is the last pixel row inside it, and the pixels just
        // left of and just below the corner must be screen background.
        int bottom = centre.y - game.getHeight() / 2 + game.getHeight() - 1;
        Robot robot = new Robot();
        Color panelColour = new Color(20, 30, 50);
        boolean centred = false;
        // Polls up to 40 times at 50 ms, about two seconds, for the window to appear on screen.
        for (int i = 0; i < 40 && !centred; i++) {
            Thread.sleep(50);
            centred = robot.getPixelColor(left, bottom).equals(panelColour)
                    && robot.getPixelColor(right, bottom).equals(panelColour)
                    && robot.getPixelColor(left - 1, bottom).equals(Color.BLACK)
                    && robot.getPixelColor(left, bottom + 1).equals(Color.BLACK);
        }
        assertTrue(centred, "the window is not centred on the screen");
        JMenuBar bar = game.getJMenuBar();
        assertEquals("游戏 难度 帮助", bar.getMenu(0).getText() + " " + bar.getMenu(1).getText()
                + " " + bar.getMenu(2).getText());
        // A fresh game reads difficulty 1, the plane at 220,540 with 2 hp, all counters zero, not
        // paused and no sprites; state gives the field order.
        assertEquals("1,220,540,2,0,0,0,0,false,[],[],得分：0 生命：2 计时：0秒 计步：0发", state());
        assertTrue(timersRanAtStart);
        BufferedImage image = paint();
        int stars = 0;
        // Counts pure white pixels across the 480 by 600 image, ignoring alpha; more than 50 is
        // taken to mean the star field was drawn.
        for (int i = 0; i < 480 * 600; i++) if ((image.getRGB(i % 480, i / 480) & 0xFFFFFF) == 0xFFFFFF) stars++;
        assertTrue(stars > 50, "star pixels " + stars);
    }

    @Test
    void arrowKeysMoveThePlaneAndStopAtTheEdges() throws Exception {
        press(KeyEvent.VK_LEFT);
        // One press moves 8 pixels, so 220 becomes 212.
        assertEquals("212,540", playerXY());
        for (int i = 0; i < 40; i++) press(KeyEvent.VK_LEFT);
        // Forty more presses would reach -108, so the plane is expected to stop at -4 rather than
        // at 0.
        assertEquals("-4,540", playerXY());
        press(KeyEvent.VK_RIGHT);
        assertEquals("4,540", playerXY());
        for (int i = 0; i < 80; i++) press(KeyEvent.VK_RIGHT);
        // From 4, eighty steps would reach 644, so 444 is the expected right limit.
        assertEquals("444,540", playerXY());
    }

    @Test
    void spaceFiresFromThePlaneCentreAndNotWhilePaused() throws Exception {
        press(KeyEvent.VK_SPACE);
        // The bullet starts 18 pixels right of the plane's x, so 220 gives 238, at the plane's y.
        assertEquals("[238:540]", sprites("bullets"));
        assertTrue(status().endsWith("计步：1发"));
        call("gameLoop");
        // One loop moves a bullet up 10 pixels.
        assertEquals("[238:530]", sprites("bullets"));
        press(KeyEvent.VK_P);
        press(KeyEvent.VK_SPACE);
        assertEquals("[238:530]", sprites("bullets"));
        // The press made while paused adds no bullet and is not counted as a shot.
        assertEquals(1, get("shootCount"));
    }

    @Test
    void enemiesSpawnAtTheTopFallAndLeaveBelowThePanel() throws Exception {
        assertEquals(1000, ((Timer) get("spawnTimer")).getDelay());
        call("spawnEnemy");
        Object enemy = enemies().get(0);
        int x = (int) field(enemy, "x");
        // An enemy is taken to be 30 wide here, so the spawn x must keep it inside the 480 pixel
        // panel.
        assertTrue(x >= 0 && x + 30 <= 480, "x " + x);
        assertEquals(0, field(enemy, "y"));
        call("gameLoop");
        assertEquals(3, field(enemy, "y"));
        enemies().clear();
        addEnemy(0, 597, 3);
        call("gameLoop");
        // At y 600 the enemy is still kept; it is removed only after the next step takes it to
        // 603.
        assertEquals("[0:600:3]", sprites("enemies"));
        call("gameLoop");
        assertEquals("[]", sprites("enemies"));
    }

    @Test
    void bulletThatMeetsAnEnemyKillsIt() throws Exception {
        press(KeyEvent.VK_SPACE);
        // After one loop the bullet at 238:530 and the enemy at 225:503 are expected to overlap,
        // so both vanish and the score rises by 10.
        addEnemy(225, 500, 3);
        call("gameLoop");
        assertEquals("[]", sprites("enemies"));
        assertEquals("[]", sprites("bullets"));
        assertEquals(1, get("killCount"));
        assertTrue(status().startsWith("得分：10 "));
    }

    @Test
    void bulletKillsAtMostOneEnemy() throws Exception {
        press(KeyEvent.VK_SPACE);
        addEnemy(225, 500, 3);
        // Both enemies overlap the single bullet, yet one survives, so the bullet stops after its
        // first hit.
        addEnemy(230, 505, 3);
        call("gameLoop");
        assertEquals(1, enemies().size());
        assertEquals(10, get("score"));
    }

    @Test
    void enemyThatMeetsThePlaneHurtsAndLastHpEndsTheGame() throws Exception {
        // An enemy placed on the plane costs one hp, so 2 becomes 1, and the enemy disappears.
        addEnemy(220, 540, 3);
        call("gameLoop");
        assertEquals("[]", sprites("enemies"));
        assertTrue(status().contains("生命：1"));
        press(KeyEvent.VK_SPACE);
        tick();
        // The second hit drops hp to 0; crash returns before the game-over dialog appears, and
        // answer waits for it.
        crash();
        assertEquals("游戏结束:游戏结束！\n最终得分：0\n击杀敌机：0\n发射子弹：1发\n存活时间：1秒", answer());
        assertFalse(((Timer) get("gameTimer")).isRunning());
        // After game over, moving, firing and both ways of pausing must change nothing.
        press(KeyEvent.VK_LEFT);
        press(KeyEvent.VK_SPACE);
        press(KeyEvent.VK_P);
        click("暂停/继续");
        assertEquals("220,540", playerXY());
        assertEquals(1, get("shootCount"));
        assertEquals(false, get("isPaused"));
    }

    @Test
    void clockCountsSecondsButNotWhilePausedOrAfterGameOver() throws Exception {
        assertEquals(1000, ((Timer) get("timeTimer")).getDelay());
        tick();
        assertTrue(status().contains("计时：1秒"));
        press(KeyEvent.VK_P);
        tick();
        press(KeyEvent.VK_P);
        // The tick made while paused is skipped, so three ticks give 2 seconds.
        tick();
        assertEquals(2, get("gameTime"));
        crash();
        crash();
        answer();
        // Once the game is over, a tick no longer counts.
        tick();
        assertEquals(2, get("gameTime"));
    }

    @Test
    void pauseFreezesTheGameAndShowsTheOverlay() throws Exception {
        // The background pixel is the panel colour 20,30,50, and the pause overlay darkens it.
        assertEquals(0x141E32, paint().getRGB(1, 1) & 0xFFFFFF);
        addEnemy(100, 100, 3);
        press(KeyEvent.VK_SPACE);
        click("暂停/继续");
        assertEquals(true, get("isPaused"));
        assertEquals(0x080C15, paint().getRGB(1, 1) & 0xFFFFFF);
        call("gameLoop");
        call("spawnEnemy");
        tick();
        // While paused, the loop, the spawn and the tick all leave enemies, bullets and time
        // unchanged.
        assertEquals("[100:100:3]", sprites("enemies"));
        assertEquals("[238:540]", sprites("bullets"));
        assertEquals(0, get("gameTime"));
        press(KeyEvent.VK_P);
        call("gameLoop");
        assertEquals("[100:103:3]", sprites("enemies"));
    }

    @Test
    void newGameResetsEverythingAndStopsOldTimers() throws Exception {
        press(KeyEvent.VK_LEFT);
        press(KeyEvent.VK_SPACE);
        press(KeyEvent.VK_SPACE);
        addEnemy(225, 500, 3);
        addEnemy(0, 0, 3);
        call("gameLoop");
        tick();
        addEnemy(220, 540, 3);
        call("gameLoop");
        press(KeyEvent.VK_P);
        // The old timers are restarted so the test can prove that a new game stops them, rather
        // than just replacing the fields.
        List<Timer> old = timers();
        edt(() -> { old.forEach(Timer::start); return null; });
        click("新游戏");
        // Stops the timers the new game started, which are new Timer objects, so old holds only
        // the former ones.
        stopTimers();
        assertTrue(old.stream().noneMatch(Timer::isRunning));
        assertEquals("1,220,540,2,0,0,0,0,false,[],[],得分：0 生命：2 计时：0秒 计步：0发", state());
    }

    @Test
    void difficultySetsHpSpeedAndSpawnInterval() throws Exception {
        String[] names = {"简单", "中等", "困难"};
        int[][] expected = {{3, 2, 1500}, {2, 3, 1000}, {1, 5, 700}};
        // Easy and hard are tried before medium, so each click moves the settings away from the
        // previous level; each click must also clear the bullet fired just before it.
        for (int level : new int[]{0, 2, 1}) {
            press(KeyEvent.VK_SPACE);
            click(names[level]);
            stopTimers();
            call("spawnEnemy");
            assertEquals(level, get("difficulty"));
            assertEquals("[]", sprites("bullets"));
            assertTrue(status().contains("生命：" + expected[level][0]));
            // The enemy spawned after the click carries that level's speed.
            assertEquals(expected[level][1], field(enemies().get(0), "speed"));
            assertEquals(expected[level][2], ((Timer) get("spawnTimer")).getDelay());
        }
    }

    @Test
    void saveWritesTheChosenFile() throws Exception {
        File file = dir.resolve("game.sav").toFile();
        // Clicked later because the save item opens a modal chooser; a blocking click would hold
        // the test thread until the dialog closed.
        clickLater("保存进度");
        choose(file);
        assertEquals("提示:保存成功", answer());
        assertTrue(file.length() > 0);
    }

    @Test
    void saveReportsWriteErrorsAndIsRefusedAfterGameOver() throws Exception {
        clickLater("保存进度");
        // The parent folder does not exist, so the write fails.
        choose(dir.resolve("missing/game.sav").toFile());
        assertTrue(answer().startsWith("错误:保存失败"));
        crash();
        crash();
        answer();
        clickLater("保存进度");
        assertEquals("提示:当前无有效游戏进度可保存", answer());
        // Neither the failed save nor the refused one may leave any file in the temporary folder.
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void loadRestoresTheSavedGame() throws Exception {
        // Trace on easy: the plane moves to 212 and fires two bullets at 230:540. The first enemy
        // is killed, giving score 10 and one kill. The speed-4 enemy on the plane costs one hp, so
        // 3 becomes 2. The spawned enemy falls at speed 2 to y 2, and the surviving bullet climbs
        // to 510.
        click("简单");
        stopTimers();
        press(KeyEvent.VK_LEFT);
        press(KeyEvent.VK_SPACE);
        press(KeyEvent.VK_SPACE);
        addEnemy(215, 500, 3);
        call("gameLoop");
        addEnemy(212, 540, 4);
        call("gameLoop");
        call("spawnEnemy");
        call("gameLoop");
        tick();
        press(KeyEvent.VK_P);
        String saved = state();
        assertTrue(saved.startsWith("0,212,540,2,10,2,1,1,true,[") && saved.contains(":2:2],[230:510],"), saved);
        File file = dir.resolve("game.sav").toFile();
        clickLater("保存进度");
        choose(file);
        answer();
        // Switching to medium first means the loaded values must replace a different level's hp,
        // speed and spawn delay.
        click("中等");
        List<Timer> old = timers();
        clickLater("读取进度");
        choose(file);
        assertEquals("提示:读取成功", answer());
        assertEquals(saved, state());
        // Loading must stop the timers of the game it replaces and run the restored game's loop,
        // even though the save was paused.
        assertTrue(old.stream().noneMatch(Timer::isRunning));
        assertTrue(((Timer) get("gameTimer")).isRunning());
        // The spawn delay follows the restored easy level.
        assertEquals(1500, ((Timer) get("spawnTimer")).getDelay());
    }

    @Test
    void loadOfAFileThatIsNoSaveFailsAndKeepsTheGame() throws Exception {
        press(KeyEvent.VK_SPACE);
        String before = state();
        List<Timer> timers = timers();
        File file = dir.resolve("notes.txt").toFile();
        Files.writeString(file.toPath(), "not a save");
        clickLater("读取进度");
        choose(file);
        assertTrue(answer().startsWith("错误:读取失败"));
        assertEquals(before, state());
        // The same Timer instances remain, so a failed load neither restarts nor replaces the
        // game.
        assertEquals(timers, timers());
    }

    @Test
    void helpShowsTheControls() throws Exception {
        clickLater("操作说明");
        String message = answer();
        assertTrue(message.startsWith("操作说明:← → 方向键"), message);
        assertTrue(message.contains("空格键：发射子弹") && message.contains("P键：暂停/继续游戏"), message);
    }

    // ---- helpers ----

    private static <T> T edt(Callable<T> task) throws Exception {
        // On the event thread the task runs directly, because waiting for a task queued behind the
        // current one would deadlock.
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        // Blocks the test thread until the task has run; any exception it throws arrives wrapped
        // in ExecutionException.
        return future.get();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not at inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Object get(String name) throws Exception {
        return edt(() -> field(game, name));
    }

    private static Method method(String name) throws Exception {
        Method m = ShootingGame.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    private void call(String name) throws Exception {
        Method m = method(name);
        // Both the reflective lookup's use and the call happen on the event thread, where Swing
        // state must be touched.
        edt(() -> m.invoke(game));
    }

    private void stopTimers() throws Exception {
        call("stopAllTimers");
    }

    private List<Timer> timers() throws Exception {
        return List.of((Timer) get("gameTimer"), (Timer) get("spawnTimer"), (Timer) get("timeTimer"));
    }

    /** One second of the clock, through the time timer's own listener. */
    private void tick() throws Exception {
        Timer timer = (Timer) get("timeTimer");
        // Calls the first registered listener directly with a null event, so that listener must
        // not read its event.
        edt(() -> { timer.getActionListeners()[0].actionPerformed(null); return null; });
    }

    private void press(int key) throws Exception {
        edt(() -> {
            // The event goes straight to the listeners instead of being posted, so keyboard focus
            // does not matter.
            KeyEvent event = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : panel.getKeyListeners()) l.keyPressed(event);
            return null;
        });
    }

    private void click(String text) throws Exception {
        // Runs synchronously, so use it only for items that open no modal dialog; otherwise the
        // test thread would wait until the dialog closed.
        edt(() -> { item(text).doClick(0); return null; });
    }

    /** Clicks later, for an item whose dialog the test then answers. */
    private void clickLater(String text) {
        // Returns at once, leaving the test thread free to find and answer the dialog.
        SwingUtilities.invokeLater(() -> item(text).doClick(0));
    }

    private JMenuItem item(String text) {
        for (int i = 0; i < game.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = game.getJMenuBar().getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                JMenuItem item = menu.getItem(j);
                // getItem returns null for separators, hence the null check.
                if (item != null && item.getText().equals(text)) return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @SuppressWarnings("unchecked")
    private List<Object> enemies() throws Exception {
        return (List<Object>) get("enemies");
    }

    private void addEnemy(int x, int y, int speed) throws Exception {
        // The enemy is an inner class, so its constructor takes the enclosing game first, then x,
        // y and speed.
        Constructor<?> c = Class.forName("ShootingGame$Enemy")
                .getDeclaredConstructor(ShootingGame.class, int.class, int.class, int.class);
        c.setAccessible(true);
        Object enemy = c.newInstance(game, x, y, speed);
        // Only the list change goes to the event thread; building the enemy touches no Swing
        // state.
        edt(() -> enemies().add(enemy));
    }

    /** Puts an enemy on the plane and runs a tick; the tick may end the game behind a dialog. */
    private void crash() throws Exception {
        Object player = get("player");
        addEnemy((int) field(player, "x"), (int) field(player, "y"), 3);
        Method loop = method("gameLoop");
        // Posted without waiting, because a tick that ends the game blocks on a modal dialog;
        // exceptions thrown here reach the event thread, not the test.
        SwingUtilities.invokeLater(() -> {
            try {
                loop.invoke(game);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private String playerXY() throws Exception {
        Object player = get("player");
        return field(player, "x") + "," + field(player, "y");
    }

    /** The sprites in the named list, each as x:y, and :speed for enemies. */
    private String sprites(String list) throws Exception {
        return edt(() -> {
            List<String> out = new ArrayList<>();
            for (Object o : (List<?>) field(game, list)) {
                // Enemies print as x:y:speed and bullets as x:y.
                out.add(field(o, "x") + ":" + field(o, "y") + (list.equals("enemies") ? ":" + field(o, "speed") : ""));
            }
            return out.toString();
        });
    }

    private String state() throws Exception {
        Object player = get("player");
        // The order is difficulty, x, y, hp, score, shots, kills, seconds, paused, enemies,
        // bullets, then the label texts, which is the layout the expected strings use.
        return get("difficulty") + "," + playerXY() + "," + field(player, "hp") + "," + get("score") + ","
                + get("shootCount") + "," + get("killCount") + "," + get("gameTime") + ","
                + get("isPaused") + "," + sprites("enemies") + "," + sprites("bullets") + "," + status();
    }

    private String status() throws Exception {
        String text = "";
        for (String label : new String[]{"scoreLabel", "hpLabel", "timeLabel", "stepLabel"}) {
            // Each label is read on the event thread and the texts are joined with single spaces;
            // trim drops the leading space.
            text += " " + edt(((JLabel) get(label))::getText);
        }
        return text.trim();
    }

    private BufferedImage paint() throws Exception {
        return edt(() -> {
            // Paints the panel into an off-screen 480 by 600 image, so pixel checks need no
            // visible window.
            BufferedImage image = new BufferedImage(480, 600, BufferedImage.TYPE_INT_RGB);
            panel.paint(image.getGraphics());
            return image;
        });
    }

    /**
     * Searches depth first, so the first match in component order wins; returns null when there is
     * none.
     */
    private static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends Component> T waitFor(Class<T> type) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, for a showing dialog that holds the
        // wanted component.
        for (int i = 0; i < 200; i++) {
            T found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        T c = find(w, type);
                        if (c != null) return c;
                    }
                }
                return null;
            });
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    /** Closes the open message dialog and returns its title and message. */
    private static String answer() throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        return edt(() -> {
            String text = ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ":" + pane.getMessage();
            // Setting the value closes the option pane's dialog and lets the blocked menu action
            // continue.
            pane.setValue(JOptionPane.OK_OPTION);
            return text;
        });
    }

    private static void choose(File file) throws Exception {
        JFileChooser chooser = waitFor(JFileChooser.class);
        edt(() -> {
            chooser.setSelectedFile(file);
            // Approves as if the user pressed the accept button, so the menu action sees the
            // chosen file.
            chooser.approveSelection();
            return null;
        });
    }
}
