package fears.engine;

/**
 * The counters and time of a finished level.
 */
public record LevelResult(int level, int time, int aliensTotal, int aliensKilled,
                          int secretsTotal, int secretsFound, int goldTotal, int goldTaken) {
}
