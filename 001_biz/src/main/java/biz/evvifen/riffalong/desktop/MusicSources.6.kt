package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.SectionRow

/**
 * Reading State.value during composition makes the section recompose whenever the account list
 * changes.
 */
private fun sourcesPageAccounts(accounts: State<List<SourceAccount>>) = accounts.value

/** One row per account; tapping edits it, right-click offers rename and remove. */
@Composable
private fun ColumnScope.sourcesPageSection(
    model: AddSongModel,
    accounts: State<List<SourceAccount>>,
    store: SourceStore,
) {
    sourcesPageAccounts(accounts).forEachIndexed { index, account ->
        ContextMenuArea(
            items = {
                listOf(
                    ContextMenuItem("Rename…") { model.push(AddPage.Edit(account)) },
                    ContextMenuItem("Remove") { store.remove(account) },
                )
            },
        ) {
            SectionRow(
                onTap = { model.push(AddPage.Edit(account)) },
                divider = index < sourcesPageAccounts(accounts).lastIndex,
            ) {
                Column(
                    modifier = Modifier.weight(1f).probe("account.${account.name}"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(text = account.name, style = Type.label)
                    Text(
                        text = listOfNotNull(
                            account.kind.displayName,
                            account.username,
                            account.displayHost,
                        ).joinToString(" · "),
                        style = Type.small,
                    )
                }
                Icon(Icons.ChevronRight, null, Modifier.size(16.dp), tint = theme.muted)
            }
        }
    }
}
