/*
 * Opens the player with no extras and checks the first screen: its title, the six rows in order
 * with none marked, the empty track line and the play button.
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerScreenTest extends AppTestBase {
    @Test
    public void opensWithTheShippedTracksAndTheFeedsEpisodes() throws Exception {
        host.launch(null);
        String screen = screen();
        assertTrue(screen, screen.contains("title: Audio Player"));
        // Four spaces before each index mean that no row is activated.
        assertTrue(screen, screen.contains("    0. Morning\n    1. Evening\n    2. Remote Song\n    3. Radio Hitin\n"
                + "    4. Episode Two\n    5. Episode One\n"));
        assertTrue(screen, screen.contains("track: No track  [0:00 / 0:00]"));
        assertTrue(screen, screen.contains("[play]"));
    }
}
