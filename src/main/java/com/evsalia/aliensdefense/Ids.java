/*
 * Maps zero-based achievement numbers sent by the Lua script to the string resources holding the
 * Play Games achievement ids.
 */
package com.evsalia.aliensdefense;

import com.evsalia.rts.strategy.aliens.vs.bugs.colony.tower.defense.R;

public final class Ids {
    /**
     * Position is the contract: index 0 is hello_aliens and index 15 is big_bang, so inserting or
     * reordering entries changes which achievement each script number refers to.
     */
    public final static int ACHIEVEMENTS[] = new int[] {
            R.string.achievement_hello_aliens,
            R.string.achievement_hell_fury,
            R.string.achievement_secret_cave,
            R.string.achievement_colossus_rises,
            R.string.achievement_dark_path,
            R.string.achievement_grave_mistake,
            R.string.achievement_behemoth_of_sorrow,
            R.string.achievement_the_bloodbath,
            R.string.achievement_aliens_rule,
            R.string.achievement_end_of_an_era,
            R.string.achievement_your_thrones_will_fall,
            R.string.achievement_aftershock,
            R.string.achievement_storm_in_a_teacup,
            R.string.achievement_final_takedown,
            R.string.achievement_alpha_centauri_vanishes,
            R.string.achievement_big_bang,
          };
};
