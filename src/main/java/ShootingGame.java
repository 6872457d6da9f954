/*
 * A single-window Swing shooting game. The frame builds a menu bar, a row of four status labels
 * and a drawing panel, then starts a round. Three Swing timers drive play: a 50 ms tick moves
 * bullets and enemies and resolves collisions, a spawn timer adds enemies at a
 * difficulty-dependent interval, and a one-second timer counts survival time. All game state lives
 * in frame fields shared by the key listener, the timers and the painter; Swing timers fire on the
 * event dispatch thread, so these run on one thread. Save and load pass a snapshot of plain ints
 * and int arrays through Java serialization, and loading rebuilds the timers from it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ShootingGame extends JFrame {
    private static final int PANEL_WIDTH = 480;
    private static final int PANEL_HEIGHT = 600;

    // 难度相关参数
    private int difficulty = 1; // 0简单,1中等,2困难
    /**
     * Starting HP per level; the middle level gives 2 hits before the round ends.
     */
    private final int[] PLAYER_HP = {3, 2, 1};
    private final int[] ENEMY_SPEED = {2, 3, 5};
    /**
     * Milliseconds between spawns; the hardest level adds an enemy every 0.7 s.
     */
    private final int[] SPAWN_INTERVAL = {1500, 1000, 700};

    private Player player;
    private ArrayList<Enemy> enemies;
    private ArrayList<Bullet> bullets;
    private int score = 0;
    /**
     * Counts every shot fired, hits and misses alike, while killCount counts bullet-enemy hits
     * only.
     */
    private int shootCount = 0;
    private int killCount = 0;
    private int gameTime = 0;
    /**
     * True from a start or a load until endGame; only saveGame reads it.
     */
    private boolean isRunning = false;
    private boolean isPaused = false;
    private boolean gameOver = false;

    /**
     * Recreated on every start and load, so the old instances must be stopped first or both sets
     * would keep firing.
     */
    private Timer gameTimer;
    private Timer spawnTimer;
    private Timer timeTimer;

    private GamePanel gamePanel;
    private JLabel scoreLabel, hpLabel, timeLabel, stepLabel;

    private final Random random = new Random();

    /**
     * The status labels and the panel must exist before startNewGame, which writes the labels and
     * asks the panel for focus; pack runs before centering so the window size is known.
     */
    public ShootingGame() {
        setTitle("飞机射击游戏");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);

        initMenuBar();
        initStatusBar();
        initGamePanel();

        pack();
        setLocationRelativeTo(null);
        startNewGame();
    }

    // 菜单栏
    private void initMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu gameMenu = new JMenu("游戏");
        JMenuItem newGameItem = new JMenuItem("新游戏");
        JMenuItem pauseItem = new JMenuItem("暂停/继续");
        JMenuItem saveItem = new JMenuItem("保存进度");
        JMenuItem loadItem = new JMenuItem("读取进度");
        JMenuItem exitItem = new JMenuItem("退出");

        // The pause item and the P key share togglePause.
        newGameItem.addActionListener(e -> startNewGame());
        pauseItem.addActionListener(e -> togglePause());
        saveItem.addActionListener(e -> saveGame());
        loadItem.addActionListener(e -> loadGame());
        exitItem.addActionListener(e -> System.exit(0));

        gameMenu.add(newGameItem);
        gameMenu.add(pauseItem);
        gameMenu.addSeparator();
        gameMenu.add(saveItem);
        gameMenu.add(loadItem);
        gameMenu.addSeparator();
        gameMenu.add(exitItem);

        JMenu difficultyMenu = new JMenu("难度");
        JRadioButtonMenuItem easyItem = new JRadioButtonMenuItem("简单");
        JRadioButtonMenuItem normalItem = new JRadioButtonMenuItem("中等", true);
        JRadioButtonMenuItem hardItem = new JRadioButtonMenuItem("困难");

        ButtonGroup group = new ButtonGroup();
        group.add(easyItem);
        group.add(normalItem);
        group.add(hardItem);

        // Each difficulty choice goes through setDifficulty, which restarts the round and discards
        // current progress.
        easyItem.addActionListener(e -> setDifficulty(0));
        normalItem.addActionListener(e -> setDifficulty(1));
        hardItem.addActionListener(e -> setDifficulty(2));

        difficultyMenu.add(easyItem);
        difficultyMenu.add(normalItem);
        difficultyMenu.add(hardItem);

        JMenu helpMenu = new JMenu("帮助");
        JMenuItem helpItem = new JMenuItem("操作说明");
        helpItem.addActionListener(e -> {
            JOptionPane.showMessageDialog(this,
                    "← → 方向键：控制飞机左右移动\n" +
                            "空格键：发射子弹\n" +
                            "P键：暂停/继续游戏\n" +
                            "击毁敌机获得分数，撞到敌机扣血",
                    "操作说明", JOptionPane.INFORMATION_MESSAGE);
        });
        helpMenu.add(helpItem);

        menuBar.add(gameMenu);
        menuBar.add(difficultyMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
    }

    // 状态栏
    private void initStatusBar() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 25, 5));
        panel.setBackground(new Color(230, 240, 250));

        scoreLabel = new JLabel("得分：0");
        // Placeholder text only; startNewGame overwrites all four labels through updateStatus.
        hpLabel = new JLabel("生命：2");
        timeLabel = new JLabel("计时：0秒");
        stepLabel = new JLabel("计步：0发");

        Font font = new Font("微软雅黑", Font.PLAIN, 14);
        scoreLabel.setFont(font);
        hpLabel.setFont(font);
        timeLabel.setFont(font);
        stepLabel.setFont(font);

        panel.add(scoreLabel);
        panel.add(hpLabel);
        panel.add(timeLabel);
        panel.add(stepLabel);

        add(panel, BorderLayout.NORTH);
    }

    private void initGamePanel() {
        gamePanel = new GamePanel();
        gamePanel.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        // Focus is needed for the key listener to receive events at all.
        gamePanel.setFocusable(true);
        gamePanel.setBackground(new Color(20, 30, 50));

        gamePanel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Once the round has ended every key is ignored, P included.
                if (gameOver) return;
                int key = e.getKeyCode();
                // Movement is blocked while paused, whereas space still reaches shoot, which
                // checks the pause itself, and P always toggles.
                if (key == KeyEvent.VK_LEFT && !isPaused) {
                    player.moveLeft();
                } else if (key == KeyEvent.VK_RIGHT && !isPaused) {
                    player.moveRight();
                } else if (key == KeyEvent.VK_SPACE) {
                    shoot();
                } else if (key == KeyEvent.VK_P) {
                    togglePause();
                }
                // Repainting here shows a move at once instead of waiting for the next tick.
                gamePanel.repaint();
            }
        });

        add(gamePanel, BorderLayout.CENTER);
    }

    // 发射子弹、更新计步
    private void shoot() {
        if (isPaused) return;
        // Centers the 4-wide bullet on the player's nose: with the player at x 220 and width 40,
        // the bullet starts at 238 and spans 238 to 242 around the center at 240.
        Bullet bullet = new Bullet(player.getX() + player.getWidth() / 2 - 2, player.getY());
        bullets.add(bullet);
        shootCount++;
        stepLabel.setText("计步：" + shootCount + "发"); // 每次发射自动+1
    }

    // 游戏循环：移动、碰撞、击杀、扣血
    private void gameLoop() {
        // The timer keeps firing while paused or over; each tick simply returns.
        if (isPaused || gameOver) return;

        // 移动子弹、移除越界
        for (int i = bullets.size() - 1; i >= 0; i--) {
            Bullet b = bullets.get(i);
            b.moveUp();
            // A bullet fired from y 540 moves 10 per tick and is dropped on the 55th tick, at y
            // -10.
            if (b.getY() < 0) {
                bullets.remove(i);
            }
        }

        // 移动敌机、碰撞扣血、移除越界
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy e = enemies.get(i);
            e.moveDown();
            // An enemy that leaves the bottom is removed without any penalty.
            if (e.getY() > PANEL_HEIGHT) {
                enemies.remove(i);
            } else if (e.getRect().intersects(player.getRect())) {
                enemies.remove(i);
                player.hurt();
                hpLabel.setText("生命：" + player.getHp());
                // On the easy level's 3 HP this ends the round on the third collision.
                if (player.getHp() <= 0) {
                    endGame();
                }
            }
        }

        // 子弹击杀敌机 +10分
        for (int i = bullets.size() - 1; i >= 0; i--) {
            Bullet b = bullets.get(i);
            for (int j = enemies.size() - 1; j >= 0; j--) {
                Enemy e = enemies.get(j);
                if (b.getRect().intersects(e.getRect())) {
                    bullets.remove(i);
                    enemies.remove(j);
                    // Each kill is worth 10 points.
                    score += 10;
                    killCount++;
                    scoreLabel.setText("得分：" + score);
                    break;
                }
            }
        }

        gamePanel.repaint();
    }

    // 生成敌机
    private void spawnEnemy() {
        if (isPaused || gameOver) return;
        // x ranges from 0 to 449, so a 30-wide enemy's right edge is at most 479, inside the
        // 480-wide panel.
        int x = random.nextInt(PANEL_WIDTH - 30);
        // Speed is fixed at spawn time and kept by the enemy afterwards.
        int speed = ENEMY_SPEED[difficulty];
        enemies.add(new Enemy(x, 0, speed));
    }

    // 开始新游戏
    private void startNewGame() {
        // Stops the previous round's timers before new ones are created.
        stopAllTimers();
        // x 220 plus half the 40-pixel width puts the player's center at 240, the middle of the
        // panel; y 540 leaves 10 pixels below the 50-high sprite.
        player = new Player(PANEL_WIDTH / 2 - 20, PANEL_HEIGHT - 60, PLAYER_HP[difficulty]);
        enemies = new ArrayList<>();
        bullets = new ArrayList<>();
        score = 0;
        shootCount = 0;
        killCount = 0;
        gameTime = 0;
        gameOver = false;
        isPaused = false;
        isRunning = true;

        // Needs the new player, since it reads the HP from it.
        updateStatus();

        // A 50 ms tick gives about 20 updates a second; an enemy at speed 3 moves 60 pixels a
        // second and crosses the 600-pixel panel in about 10 s.
        gameTimer = new Timer(50, e -> gameLoop());
        gameTimer.start();

        spawnTimer = new Timer(SPAWN_INTERVAL[difficulty], e -> spawnEnemy());
        spawnTimer.start();

        // Counts only seconds that pass unpaused; the timer itself keeps running during a pause.
        timeTimer = new Timer(1000, e -> {
            if (!isPaused && !gameOver) {
                gameTime++;
                timeLabel.setText("计时：" + gameTime + "秒");
            }
        });
        timeTimer.start();

        // Pulls focus back from the menu so arrow keys reach the panel.
        gamePanel.requestFocus();
    }

    // 暂停/继续游戏
    private void togglePause() {
        if (gameOver) return;
        isPaused = !isPaused;
        gamePanel.repaint();
    }

    // 游戏结束
    private void endGame() {
        // Timers are stopped before the modal dialog, which keeps no tick from running while it is
        // open.
        gameOver = true;
        isRunning = false;
        stopAllTimers();
        String result = "游戏结束！\n最终得分：" + score + "\n击杀敌机：" + killCount +
                "\n发射子弹：" + shootCount + "发\n存活时间：" + gameTime + "秒";
        JOptionPane.showMessageDialog(this, result, "游戏结束", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The null checks cover the very first start, when no timer exists yet.
     */
    private void stopAllTimers() {
        if (gameTimer != null) gameTimer.stop();
        if (spawnTimer != null) spawnTimer.stop();
        if (timeTimer != null) timeTimer.stop();
    }

    /**
     * A full restart is needed because the HP and the spawn interval are read from the level only
     * when a round starts.
     */
    private void setDifficulty(int level) {
        difficulty = level;
        startNewGame();
    }

    /**
     * Refreshes all four labels at once after a start or a load, when several values change
     * together.
     */
    private void updateStatus() {
        scoreLabel.setText("得分：" + score);
        hpLabel.setText("生命：" + player.getHp());
        timeLabel.setText("计时：" + gameTime + "秒");
        stepLabel.setText("计步：" + shootCount + "发");
    }

    // 保存游戏进度
    private void saveGame() {
        // isRunning is false after endGame as well, so this rejects both the ended state and any
        // state before a round.
        if (!isRunning || gameOver) {
            JOptionPane.showMessageDialog(this, "当前无有效游戏进度可保存", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("保存游戏进度");
        int ret = chooser.showSaveDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // FileOutputStream replaces any existing content; the snapshot is taken from the state
            // at the moment the chooser closes.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                GameSave save = new GameSave();
                save.difficulty = difficulty;
                save.playerX = player.getX();
                save.playerY = player.getY();
                save.playerHp = player.getHp();
                save.score = score;
                save.shootCount = shootCount;
                save.killCount = killCount;
                save.gameTime = gameTime;
                save.isPaused = isPaused;

                save.enemyList = new ArrayList<>();
                for (Enemy e : enemies) {
                    // Stored as {x, y, speed}, the same order loadGame reads back as arr[0],
                    // arr[1], arr[2].
                    save.enemyList.add(new int[]{e.getX(), e.getY(), e.getSpeed()});
                }
                save.bulletList = new ArrayList<>();
                for (Bullet b : bullets) {
                    // Bullets need only {x, y}, since their speed and size are fixed.
                    save.bulletList.add(new int[]{b.getX(), b.getY()});
                }
                oos.writeObject(save);
                JOptionPane.showMessageDialog(this, "保存成功", "提示", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
                // A failed write leaves the running game untouched.
                JOptionPane.showMessageDialog(this, "保存失败：" + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * 读取之前保存的游戏进度，恢复所有数据继续游戏
     * 核心功能：通过保存的文件恢复游戏状态
     */
    private void loadGame() {
        // 创建文件选择器，方便用户选择保存的进度文件
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("读取游戏进度");
        // 显示打开文件对话框
        int option = chooser.showOpenDialog(this);
        // 用户选择了有效的文件（不是取消选择）
        if (option == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile(); // 获取用户选中的进度文件
            // 使用try-with-resources自动关闭文件流，避免资源泄漏
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
                // 只接受存档中用到的类型
                ois.setObjectInputFilter(info -> {
                    // A null class means the check concerns depth or reference counts rather than
                    // a class, so the decision is left to any other filter.
                    Class<?> cls = info.serialClass();
                    if (cls == null) {
                        return ObjectInputFilter.Status.UNDECIDED;
                    }
                    // These are the only types a GameSave holds; Object[] is admitted because
                    // ArrayList checks its backing array against the filter while it is read. Any
                    // other class aborts the read with an InvalidClassException, an IOException
                    // caught below.
                    if (cls == GameSave.class || cls == ArrayList.class || cls == int[].class
                            || cls == Object[].class) {
                        return ObjectInputFilter.Status.ALLOWED;
                    }
                    return ObjectInputFilter.Status.REJECTED;
                });
                // 反序列化读取进度数据
                GameSave save = (GameSave) ois.readObject();

                // 停止所有正在运行的定时器，准备恢复新的状态
                stopAllTimers();

                // 恢复难度设置
                difficulty = save.difficulty;

                // 恢复玩家数据：位置和生命值
                player = new Player(save.playerX, save.playerY, save.playerHp);
                // 恢复敌机队列
                enemies = new ArrayList<>();
                // Each array supplies x, y and speed in the order saveGame wrote them.
                for (int[] arr : save.enemyList) {
                    enemies.add(new Enemy(arr[0], arr[1], arr[2]));
                }
                // 恢复子弹队列
                bullets = new ArrayList<>();
                for (int[] arr : save.bulletList) {
                    bullets.add(new Bullet(arr[0], arr[1]));
                }
                // 恢复游戏分数、计步、击杀、计时等
                score = save.score;
                shootCount = save.shootCount;
                killCount = save.killCount;
                gameTime = save.gameTime;
                // A game saved while paused comes back paused, with the overlay drawn.
                isPaused = save.isPaused;
                // saveGame writes only while a round is running, so the restored game is treated
                // as running.
                gameOver = false;
                isRunning = true;

                updateStatus();
                // The same three timers as in startNewGame, built from the restored fields.
                gameTimer = new Timer(50, e -> gameLoop()); // 游戏主循环
                gameTimer.start();

                spawnTimer = new Timer(SPAWN_INTERVAL[difficulty], e -> spawnEnemy()); // 敌机生成
                spawnTimer.start();

                timeTimer = new Timer(1000, e -> {
                    if (!isPaused && !gameOver) {
                        gameTime++;
                        timeLabel.setText("计时：" + gameTime + "秒");
                    }
                });
                timeTimer.start();
                // 刷新画面，重新绘制恢复后的游戏状态
                gamePanel.repaint();
                // 让游戏面板重新获得焦点，能够接收键盘输入
                gamePanel.requestFocus();

                JOptionPane.showMessageDialog(this, "读取成功", "提示", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException | ClassNotFoundException e) {
                JOptionPane.showMessageDialog(this, "读取失败：" + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // 飞机类
    class Player {
        private int x, y;
        private final int width = 40;
        private final int height = 50;
        private int hp;
        private final int speed = 8;

        public Player(int x, int y, int hp) {
            this.x = x;
            this.y = y;
            this.hp = hp;
        }

        public void moveLeft() {
            // The bound is tested before the 8-pixel step is taken.
            if (x > 0) x -= speed;
        }

        public void moveRight() {
            if (x + width < PANEL_WIDTH) x += speed;
        }

        public void hurt() {
            hp--;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHp() { return hp; }

        /**
         * Collisions use the full 40 by 50 box around the triangle, corners included.
         */
        public Rectangle getRect() {
            return new Rectangle(x, y, width, height);
        }

        public void draw(Graphics g) {
            g.setColor(new Color(100, 200, 255));
            // Upward triangle: apex at the top center, base along the bottom edge.
            g.fillPolygon(new int[]{x + width / 2, x, x + width}, new int[]{y, y + height, y + height}, 3);
            g.setColor(new Color(50, 150, 220));
            g.fillRect(x + width / 2 - 4, y + 15, 8, 25);
        }
    }

    // 敌机类
    class Enemy {
        private int x, y;
        private final int width = 30;
        private final int height = 30;
        private int speed;

        public Enemy(int x, int y, int speed) {
            this.x = x;
            this.y = y;
            this.speed = speed;
        }

        public void moveDown() {
            // Moves by its own speed on each 50 ms tick.
            y += speed;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getSpeed() { return speed; }

        public Rectangle getRect() {
            return new Rectangle(x, y, width, height);
        }

        public void draw(Graphics g) {
            g.setColor(new Color(255, 100, 100));
            // Downward triangle: base along the top, apex at the bottom center.
            g.fillPolygon(new int[]{x + width / 2, x, x + width}, new int[]{y + height, y, y}, 3);
        }
    }

    // 子弹类
    class Bullet {
        private int x, y;
        private final int width = 4;
        private final int height = 12;
        /**
         * Moves 10 pixels per 50 ms tick, 200 pixels a second.
         */
        private final int speed = 10;

        public Bullet(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void moveUp() {
            y -= speed;
        }

        public int getX() { return x; }
        public int getY() { return y; }

        public Rectangle getRect() {
            return new Rectangle(x, y, width, height);
        }

        public void draw(Graphics g) {
            g.setColor(Color.YELLOW);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * 游戏进度存档类，用于保存和读取游戏数据
     * 可序列化，便于文件存储
     */
    static class GameSave implements Serializable {
        int difficulty;          // 游戏难度
        int playerX, playerY, playerHp;  // 玩家数据：位置和生命值
        int score, shootCount, killCount, gameTime;  // 游戏统计数据
        boolean isPaused;        // 游戏是否暂停
        ArrayList<int[]> enemyList;  // 敌机数据列表（x,y,速度）
        ArrayList<int[]> bulletList;  // 子弹数据列表（x,y）
    }

    /**
     * Reads the frame's player and lists directly on each repaint.
     */
    class GamePanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(new Color(20, 30, 50));
            g.fillRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
            g.setColor(Color.WHITE);
            // The fixed seed yields the same 50 star positions on every repaint, so the starfield
            // stays still instead of flickering.
            Random r = new Random(123);
            for (int i = 0; i < 50; i++) {
                g.fillOval(r.nextInt(PANEL_WIDTH), r.nextInt(PANEL_HEIGHT), 2, 2);
            }

            // Player drawn last so it sits on top of bullets and enemies; the pause overlay then
            // covers everything.
            for (Bullet b : bullets) b.draw(g);
            for (Enemy e : enemies) e.draw(g);
            player.draw(g);

            if (isPaused) {
                // Alpha 150 of 255 darkens the scene while leaving it visible.
                g.setColor(new Color(0, 0, 0, 150));
                g.fillRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
                g.setColor(Color.WHITE);
                g.setFont(new Font("微软雅黑", Font.BOLD, 30));
                g.drawString("游戏暂停", PANEL_WIDTH / 2 - 70, PANEL_HEIGHT / 2);
            }
        }
    }

    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread, where the timers and listeners
        // also run.
        SwingUtilities.invokeLater(() -> new ShootingGame().setVisible(true));
    }
}
