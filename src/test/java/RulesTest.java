/*
 * Tests the rules of the game's classes that run without the phone host: how
 * MonsterCanvas.countMatches packs a score, how PermutationSolver builds guesses, searches and
 * keeps its history, and how CountdownTimer, Tween and Sprite advance. Each test builds its own
 * objects. The search test also reseeds the static BaseCanvas.random, so that value stays in place
 * for any later code in the same JVM.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The rules that the game's jobs rest on, in the classes that need no host. */
class RulesTest {
    @Test
    void countMatchesScoresExactBeforeColour() {
        // The score packs exact hits in the high nibble and colour-only hits in the low nibble.
        // Here position 0 is exact, and the leftover {1,2,3} against {2,1,4} shares two colours,
        // giving 0x12.
        assertEquals(0x12, MonsterCanvas.countMatches(new int[] {1, 1, 2, 3}, new int[] {1, 2, 1, 4}));
        // Position 1 is exact, and the leftover {2,1,1} against {1,3,3} pairs only one 1, so
        // repeated colours are matched once per pairing.
        assertEquals(0x11, MonsterCanvas.countMatches(new int[] {2, 1, 1, 1}, new int[] {1, 1, 3, 3}));
        // The 0 used by the exact hit is not counted again against the other three 0s.
        assertEquals(0x10, MonsterCanvas.countMatches(new int[] {0, 0, 0, 0}, new int[] {0, 1, 2, 3}));
        // No position agrees but every peg pairs by colour, giving four colour hits and no exact
        // ones.
        assertEquals(0x04, MonsterCanvas.countMatches(new int[] {5, 5, 4, 4}, new int[] {4, 4, 5, 5}));
        // A full match is four exact hits and no colour hits.
        assertEquals(0x40, MonsterCanvas.countMatches(new int[] {3, 0, 3, 0}, new int[] {3, 0, 3, 0}));
    }

    @Test
    void codesUseOnlyTheSixColours() throws ReflectiveOperationException {
        PermutationSolver solver = new PermutationSolver();
        for (int n = 0; n < 300; n++) {
            // seedGuess runs 300 times with seeds cycling through 0 to 5, and each pass checks
            // that guess, getGuess and getCurrent hold four distinct colours from 0 to 5.
            solver.seedGuess(n % 6);
            for (int colour : solver.guess) {
                assertTrue(colour >= 0 && colour < 6, Arrays.toString(solver.guess));
            }
            assertEquals(4, Arrays.stream(solver.getGuess()).filter(c -> c >= 0 && c < 6).distinct().count());
            assertEquals(4, Arrays.stream(solver.getCurrent()).filter(c -> c >= 0 && c < 6).distinct().count());
        }

        // Four new colours with four of the six barred: two barred ones are taken rather than none.
        Method decode = PermutationSolver.class.getDeclaredMethod("decodePermutation", String.class, int.class, int[].class, boolean[].class);
        // decodePermutation is private, so it is reached by reflection.
        decode.setAccessible(true);
        int[] row = new int[4];
        // Only colours 1 and 4 are unbarred, so the timeout turns a loop that never finds four
        // free colours into a failure instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> decode.invoke(solver, "0123", 0, row, new boolean[] {true, false, true, true, false, true}));
        assertEquals(4, Arrays.stream(row).distinct().count(), Arrays.toString(row));
    }

    @Test
    void searchWritesAChainThatEndsOnTheTarget() throws ReflectiveOperationException {
        Field random = BaseCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        // A fixed seed makes the 240 searches repeatable.
        random.set(null, new Random(1));
        for (int n = 0; n < 240; n++) {
            PermutationSolver player = new PermutationSolver();
            PermutationSolver computer = new PermutationSolver();
            // The two solvers are set as each other's opponents, and the computer's mode 1 makes
            // pushHistory step back instead of adding a row.
            player.init(null, computer, true);
            computer.init(null, player, true);
            computer.setMode(1);
            int level = n % 6;
            // The counter n spreads over level n%6, seed n/6%6 and both scores below the level's
            // need. For example, n=47 gives level 5, need 4, seed 1, player score 3 and computer
            // score 1.
            int need = new int[] {2, 2, 2, 2, 3, 4}[level];
            player.seedGuess(n / 6 % 6);
            player.score = n / 6 % need;
            computer.score = n / 36 % need;
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> computer.search(level));
            assertTrue(computer.depth >= 0 && computer.depth <= 15, "depth " + computer.depth);

            List<int[]> chain = new ArrayList<>();
            // In mode 1 each pushHistory drops depth by one, so lastHistoryRow should give
            // history[depth-1] down to history[0] and then the player's guess, which is the
            // target.
            for (int row = computer.depth; --row >= 0;) {
                chain.add(computer.history[row].clone());
            }
            chain.add(player.guess.clone());
            for (int[] expected : chain) {
                assertArrayEquals(expected, computer.lastHistoryRow());
                computer.pushHistory();
            }
            assertArrayEquals(player.guess, chain.get(chain.size() - 1));
        }
    }

    @Test
    void historyKeepsTheLastTenAndOnlyStepsBackInModeOne() {
        PermutationSolver solver = new PermutationSolver();
        solver.init(null, new PermutationSolver(), true);
        // Twelve pushes go into a ten-row history. depth counts all twelve, while the rows from
        // pushes 0 and 1 are dropped. history[0] then holds push 2 and history[9] holds push 11,
        // which is {11%6, 11/6} = {5,1}.
        for (int n = 0; n < 12; n++) {
            solver.setCurrent(new int[] {n % 6, n / 6, 0, 0});
            solver.currentScore = n;
            solver.pushHistory();
        }
        assertEquals(10, solver.historyCount);
        assertEquals(12, solver.depth);
        assertArrayEquals(new int[] {2, 0, 0, 0}, solver.history[0]);
        assertArrayEquals(new int[] {5, 1, 0, 0}, solver.history[9]);
        assertEquals(2, solver.historyScores[0]);
        assertEquals(11, solver.historyScores[9]);

        solver.setCurrent(new int[] {2, 0, 0, 0});
        // {2,0,0,0} is still kept, but {0,0,0,0} came from push 0, which was dropped, so it no
        // longer counts as a duplicate.
        assertTrue(solver.isDuplicate());
        solver.setCurrent(new int[] {0, 0, 0, 0});
        assertFalse(solver.isDuplicate());

        solver.setMode(1);
        // In mode 1 a push only lowers depth from 12 to 11 and leaves the rows and their count
        // unchanged.
        solver.pushHistory();
        assertEquals(11, solver.depth);
        assertEquals(10, solver.historyCount);
        assertArrayEquals(new int[] {5, 1, 0, 0}, solver.history[9]);
    }

    @Test
    void countdownKeepsItsOvershootAndANegativePeriodNeverFires() {
        CountdownTimer timer = new CountdownTimer();
        timer.start(100);
        // The 30 beyond the period is carried over, so 30+69=99 does not fire and 99+2=101 does.
        // That leaves 1 over, and 1+99 fires again.
        assertTrue(timer.tick(130));
        assertFalse(timer.tick(69));
        assertTrue(timer.tick(2));
        assertEquals(2, timer.getFireCount());
        assertTrue(timer.tick(99));

        timer.start(-1, 99);
        // A negative period never fires, and the count stays at the 99 passed to start.
        assertFalse(timer.tick(100000));
        assertEquals(99, timer.getFireCount());
    }

    @Test
    void tweenEndsOnItsEndPointWithTheArcLargestAtTheMidpoint() {
        Tween tween = new Tween();
        // The y offset follows a parabola scaled to the curve height, 4·t·(1−t)·−40, so quarter,
        // half and three-quarter time give −30, −40 and −30.
        tween.start(0, 0, 100, 0, 1000);
        tween.setCurve(0, -40);
        int[] arc = new int[3];
        for (int n = 0; n < 3; n++) {
            tween.update(250);
            arc[n] = tween.currentY;
        }
        assertArrayEquals(new int[] {-30, -40, -30}, arc);
        tween.update(249);
        assertFalse(tween.finished);
        // At 999 elapsed the tween is still running, and at 1006 it finishes with its position
        // clamped exactly onto the end point.
        tween.update(7);
        assertTrue(tween.finished);
        assertEquals(100, tween.currentX);
        assertEquals(0, tween.currentY);

        // A hop in place still arcs, and a one-step tween has no arc to divide by.
        tween.start(5, 5, 5, 5, 1000);
        // The −40 curve carries over into the new start, so a zero-length hop still rises to 5−40
        // = −35 at its midpoint.
        tween.update(500);
        assertFalse(tween.finished);
        assertEquals(-35, tween.currentY);
        // With a duration of 1, update(0) leaves the position at the start and update(1) finishes.
        tween.start(0, 0, 10, 0, 1);
        tween.update(0);
        assertEquals(0, tween.currentX);
        tween.update(1);
        assertTrue(tween.finished);
    }

    @Test
    void spriteMapsCellsToTheSheetAndCountsRepeats() {
        Sprite sprite = new Sprite();
        sprite.init(0, null, 30, 21, 2);
        sprite.setFrame(6);
        // With the last init argument 2, frame 6 lands on the cell at (60,21), which is the third
        // 30×21 cell of the second row.
        assertEquals(60, sprite.offsetX);
        assertEquals(21, sprite.offsetY);

        sprite.setFrames(new byte[] {4, 9}, 100);
        // Two repeats of the frames {4,9} show indexes 1,0,1 and then hold on 1 with done set.
        // Index 1 is sheet cell 9, which sits at (30,42).
        sprite.restart(2);
        int[] frames = new int[4];
        for (int n = 0; n < 4; n++) {
            sprite.update(100);
            frames[n] = sprite.frame;
        }
        assertArrayEquals(new int[] {1, 0, 1, 1}, frames);
        assertTrue(sprite.done);
        assertEquals(30, sprite.offsetX);
        assertEquals(42, sprite.offsetY);

        // A repeat count of 0 still has not set done after nine steps.
        sprite.restart(0);
        for (int n = 0; n < 9; n++) {
            sprite.update(100);
        }
        assertFalse(sprite.done);

        sprite.setSequence(null, new byte[] {0, 5}, 100);
        // The sequence finishes only after both of its 100-step entries have passed, leaving
        // sequenceDy at the last entry, 5.
        sprite.startSequence(1);
        sprite.update(100);
        assertFalse(sprite.sequenceDone);
        sprite.update(100);
        assertTrue(sprite.sequenceDone);
        assertEquals(5, sprite.sequenceDy);

        sprite.init(0, null, 30, 21, 1);
        // With the last argument 1, frame 3 maps to (30,21) instead.
        sprite.setFrame(3);
        assertEquals(30, sprite.offsetX);
        assertEquals(21, sprite.offsetY);
    }
}
