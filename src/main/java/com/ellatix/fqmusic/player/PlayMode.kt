/*
 * Names the three playback modes: Loop, Single and Shuffle.
 */
package com.ellatix.fqmusic.player

enum class PlayMode {
  Loop,
  Single,
  Shuffle
}
