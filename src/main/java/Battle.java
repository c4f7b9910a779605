/**
 * One skill cast's effect animation (the battle issue fills it in).
 */
public class Battle {
    int phase;

    public Battle(GameScreen game, int phase, int totalWaves) {
        this.phase = phase;
    }

    void spawnEnemies(int side, Fighter[] targets) {
    }

    void startWave() {
    }

    void updateWave() {
    }

    void clearWave() {
    }
}
