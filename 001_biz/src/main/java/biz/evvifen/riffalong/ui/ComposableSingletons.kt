package biz.evvifen.riffalong.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import biz.evvifen.riffalong.theme.Theme
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/**
 * Each lambda is built once and the same instance is reused wherever it is passed.
 */
internal object ComposableSingletons {
  internal val errorIcon: @Composable
        /**
         * A null content description marks the note icon as decorative.
         */
        SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Icon(Icons.Default.MusicNote, null, tint = Theme.muted)
  }

  internal val loadingIcon: @Composable
        SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Icon(Icons.Default.MusicNote, null, tint = Theme.muted)
  }
}
