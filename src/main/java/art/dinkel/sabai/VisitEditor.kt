/*
 * Edits one journal visit as a Compose form and passes the result to save. Every field starts from
 * initial and lives in its own rememberSaveable state, most of them with privateStateSaver, while
 * a few view toggles use plain remember and reset after the activity is recreated. The private
 * section has two gates: the opt-in dialog must be confirmed before PrivateVisitPanel shows, and
 * an ON_STOP event hides both again. Rules.validEditorVisit runs on each recomposition to enable
 * the save button. submitVisit then receives every field, the decoded sequence, the private JSON
 * and the edited and deleted flags.
 */
package art.dinkel.sabai

import android.app.DatePickerDialog
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * initial seeds the state and is also handed to Rules.validEditorVisit and submitVisit, while
 * previous is used only by PrivateVisitPanel.
 */
@Composable fun VisitEditor(initial: JSONObject, save:(JSONObject)->Unit, previous: List<JSONObject> = emptyList()) {
    val context = LocalContext.current
    // optString gives an empty name when the key is missing.
    var studioName by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optString("studioName")) }
    // A stored type outside the five chips is kept as it is and simply leaves no chip selected.
    var type by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optString("type","Thai")) }
    // Held as text because the custom field edits it freely. The default 60 becomes "60", which
    // matches a preset chip.
    var duration by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optInt("duration",60).toString()) }
    // A null price becomes blank, which selects the private-price chip. Otherwise it is shown as a
    // double, so 300 reads "300.0".
    var price by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(if(initial.isNull("price")) "" else initial.optDouble("price").toString()) }
    // LocalDate.toString gives the ISO form, such as 2024-03-05, which is also what the picker
    // writes back and LocalDate.parse reads.
    var date by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optString("date",LocalDate.now().toString())) }
    // A missing rating starts at 3, and a stored value outside 1..5 is clamped; 9 becomes 5.
    var rating by rememberSaveable(stateSaver = privateStateSaver()) { mutableIntStateOf(initial.optInt("rating",3).coerceIn(1,5)) }
    var note by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optString("note")) }
    // False when missing. Only the opt-in dialog, panel updates and panel clearing write it.
    var adultOptIn by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optBoolean("adultOptIn")) }
    // "unknown" is the same value that clearing the private panel writes back below.
    var adultOffer by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optString("adultOffer","unknown")) }
    var decision by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optString("decision","")) }
    // Kept as a JSON string so the saver can hold it. A missing array starts as "[]".
    var massageSequence by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.optJSONArray("massageSequence")?.toString() ?: "[]") }
    // Turns true only when the sequence editor reports a change, and is passed to submitVisit.
    var sequenceEdited by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(false) }
    // A view toggle, so it is saved without privateStateSaver.
    var showSequence by rememberSaveable { mutableStateOf(false) }
    // Decoding reruns only when the string changes. A failure stays in the Result, so the editor
    // shows the invalid text instead of throwing.
    val decoded = remember(massageSequence) { runCatching { MassageSequence.decode(JSONArray(massageSequence)) } }
    // revealed and showOptIn use plain remember, not rememberSaveable, so the private panel and
    // opt-in dialog are hidden again after the activity is recreated.
    var revealed by remember { mutableStateOf(false) }
    var showOptIn by remember { mutableStateOf(false) }
    // Keying the effect on this lifecycle registers the observer again if the lifecycle owner
    // changes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Hide the private details again when the screen leaves the foreground
    DisposableEffect(lifecycle) { val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_STOP){revealed=false;showOptIn=false}}; lifecycle.addObserver(observer); onDispose{lifecycle.removeObserver(observer)}}
    // Starts as the whole initial visit, not only its private keys, and is the JSON that
    // PrivateVisitPanel edits.
    var privateJson by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(initial.toString()) }
    // Set only by clearing the panel, and reset by any later panel update or opt-in.
    var privateDeleted by rememberSaveable(stateSaver = privateStateSaver()) { mutableStateOf(false) }
    // Rebuilt on every recomposition from the saved private JSON, with the editor's current date
    // put over the stored one.
    val privateVisit = JSONObject(privateJson).put("date", date)
    val privateLang = LocalProductLanguage.current
    // Saveable, so after recreation the DisposableEffect below opens a fresh dialog.
    var showDatePicker by rememberSaveable { mutableStateOf(false) }
    var showNote by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the price, date, rating and note block is folded again after recreation.
    var showExtras by remember { mutableStateOf(false) }
    // A duration outside the presets, such as "45", opens in custom mode with its field visible.
    var durationCustom by rememberSaveable { mutableStateOf(!listOf("30","60","90","120").contains(duration)) }
    // Presets are compared as numbers, so "300.0" still counts as the 300 preset. A blank price is
    // not custom, and "350.0" is.
    var priceCustom by rememberSaveable { mutableStateOf(!price.isBlank() && !listOf(200.0,250.0,300.0,400.0,500.0).contains(price.toDoubleOrNull())) }
    // Recomputed on every recomposition and used to disable the save button.
    val validEditorVisit = Rules.validEditorVisit(initial,studioName,duration,price,date)
    // The scrolling body takes the remaining height with weight 1f, which keeps the validity
    // message and save button fixed below it.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(8.dp)) {
            Text(sabaiText("visitTitle"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(sabaiText("privateIntro"), style = MaterialTheme.typography.bodySmall)
            // Control characters are dropped and the name is capped at 120 characters.
            Field(sabaiText("studioName"), studioName) { studioName = it.filterNot { c -> c.isISOControl() }.take(120) }; Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Top) { for(t in listOf("Thai","Öl","Fuß","Aroma","Andere")) FilterChip(type==t,{type=t},label={Text(SabaiCopy.text("treatment"+t, privateLang))}) }
            // Tapping the header folds or unfolds the sequence editor, and the arrow icon follows
            // showSequence.
            Surface(onClick={showSequence=!showSequence},modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(20.dp),color=Teal.copy(.10f)) { Row(Modifier.padding(16.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){Icon(Icons.Rounded.Spa,null,tint=Teal);Column(Modifier.weight(1f)){Text(MassageLabels.text("entry",LocalProductLanguage.current),fontWeight=FontWeight.Bold);Text(MassageLabels.text("intro",LocalProductLanguage.current),style=MaterialTheme.typography.bodySmall)};Icon(if(showSequence)Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,null)} }
            // Every step change re-encodes the whole list and sets sequenceEdited. The trailing
            // lambda asks for the opt-in dialog.
            if(showSequence) if(decoded.isSuccess) MassageSequenceEditor(decoded.getOrThrow(),{steps->massageSequence=MassageSequence.encode(steps).toString();sequenceEdited=true}){showOptIn=true} else Text(MassageLabels.text("invalid",LocalProductLanguage.current))
            // A preset chip is lit only when its value matches and custom mode is off. The "other"
            // chip only switches the mode and keeps the current text, so a chosen preset becomes
            // the starting value of the custom field.
            Text(sabaiText("duration"), fontWeight = FontWeight.Bold); Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Top) { for(v in listOf("30","60","90","120")) FilterChip(duration==v && !durationCustom,{duration=v;durationCustom=false},label={Text("$v Min")}); FilterChip(durationCustom,{durationCustom=true},label={Text(sabaiText("other"))}) }
            // Visits that carry detectionEvidence label the field with the location-session hint
            // instead of plain minutes. The typed text is stored as it is and judged only by
            // Rules.validEditorVisit.
            if(durationCustom) { val unit=if(initial.has("detectionEvidence"))VisitSessionCopy.forLanguage(LocalProductLanguage.current).duration else SabaiCopy.text("minutes",privateLang); Field(unit,duration){duration=it} }
            // Folds or unfolds the price, date, rating and note block.
            TextButton({showExtras=!showExtras}) { Text(sabaiText(if(showExtras)"conceal" else "details")) }
            // The numeric comparison lets "300.0" light the "300" chip. No preset chip is selected
            // while custom mode is on, even if the typed value matches one.
            if(showExtras) { Text(sabaiText("price"),fontWeight=FontWeight.Bold); Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Top) { FilterChip(price.isBlank() && !priceCustom,{price="";priceCustom=false},label={Text(sabaiText("pricePrivate"))}); for(p in listOf("200","250","300","400","500")) FilterChip(price.toDoubleOrNull()==p.toDouble() && !priceCustom,{price=p;priceCustom=false},label={Text("$p ฿")}); FilterChip(priceCustom,{priceCustom=true},label={Text(sabaiText("other"))}) }
                // Unlike the studio name and note, the typed price is neither filtered nor capped.
                // An invalid number only disables saving.
                if(priceCustom) Field(sabaiText("price"),price){price=it}
                // The date button shows the stored ISO string and only raises showDatePicker,
                // while the dialog below does the editing.
                TextButton({showDatePicker=true}) { Text(date) }; Stars(rating) { rating=it }
                TextButton({showNote=!showNote}) { Text(sabaiText(if(showNote)"conceal" else "note")) }
                // Notes are cut to 1000 characters while typing.
                if(showNote) Field(sabaiText("note"),note){note=it.take(1000)} }
            // Declared with remember inside the column, so it resets on recreation like the other
            // private toggles.
            var showPrivateEntry by remember { mutableStateOf(false) }
            // Two taps come before the opt-in dialog: the first shows the title button, and the
            // second raises showOptIn.
            if(!revealed) { TextButton({showPrivateEntry=!showPrivateEntry}){Text(privateText(privateLang,"entry"))}; if(showPrivateEntry) TextButton({showOptIn=true}){Text(privateText(privateLang,"title"))} }
            // Updates mirror adultOptIn, adultOffer and decision from the panel's JSON and clear
            // privateDeleted. Clearing hides the panel and sets privateDeleted so the save can
            // tell the deletion apart from no change.
            if(revealed) PrivateVisitPanel(privateVisit,{next->privateJson=next.toString();adultOptIn=next.optBoolean("adultOptIn");adultOffer=next.optString("adultOffer","unknown");decision=next.optString("decision");privateDeleted=false},{revealed=false},{privateJson=PrivateVisit.clear(privateVisit).toString();adultOptIn=false;adultOffer="unknown";decision="";privateDeleted=true;revealed=false},previous)
        }
        // Shown under the scrolling body whenever the save button is disabled.
        if(!validEditorVisit) Text(sabaiText("visitInvalid"), style = MaterialTheme.typography.bodySmall)
        // decoded is passed as a Result, so submitVisit also sees a sequence that failed to parse.
        // privateVisit already carries the editor's current date.
        Button(onClick={submitVisit(save,initial,studioName,type,duration,price,date,rating,note,adultOptIn,adultOffer,decision,decoded,privateVisit,sequenceEdited,privateDeleted)},modifier=Modifier.fillMaxWidth(),enabled=validEditorVisit){Text(sabaiText("saveVisit"))}
    }
    // DatePickerDialog counts months from 0, so March goes in as 2 and comes back as 2 before the
    // +1. An unparseable date opens on today. The dismiss listener is removed before dismiss(), so
    // closing the dialog on disposal does not write showDatePicker again.
    if(showDatePicker) DisposableEffect(Unit){ val current=runCatching{LocalDate.parse(date)}.getOrDefault(LocalDate.now()); val dialog=DatePickerDialog(context,{_,year,month,day->date=LocalDate.of(year,month+1,day).toString()},current.year,current.monthValue-1,current.dayOfMonth); dialog.setOnDismissListener{showDatePicker=false}; dialog.show(); onDispose{ dialog.setOnDismissListener(null); dialog.dismiss() }}
    // Confirming writes the opt-in both to the flag and into privateJson, then reveals the panel.
    if(showOptIn) AlertDialog({showOptIn=false},confirmButton={TextButton({adultOptIn=true;privateJson=JSONObject(privateJson).put("adultOptIn",true).toString();privateDeleted=false;revealed=true;showOptIn=false}){Text("OK")}},dismissButton={TextButton({showOptIn=false}){Text(privateText(privateLang,"cancel"))}},title={ Text(privateText(privateLang,"title")) },text={ Text(privateText(privateLang,"info")) })
}
