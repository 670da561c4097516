/*
 * Drives the studio search screen: search geocodes a typed area and loads nearby studios, gps does
 * the same from a device fix, studiosLocateStreet feeds a typed street into search,
 * resetToDefaults restores the default area, and a lifecycle effect stops work when the screen
 * leaves the foreground. All of them share the same Compose state holders, which the caller passes
 * in and the private accessors at the end read and write. Each entry point first hides the initial
 * hint, increments reqId, cancels the stored job and clears regionalLoading, then launches one
 * coroutine whose Job is stored so the next call or disposal can cancel it. Status moves from
 * "loading" to "failed", or loadNearbyStudios receives it to set the outcome, and ON_STOP turns
 * "loading" into "interrupted".
 */
package art.dinkel.sabai

import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Geocodes requestedArea only when it differs from area, then loads studios around the current
 * center. Busy is set before the coroutine launches, so a second call made before it starts is
 * already turned away by the busy check.
 */
internal fun search(scope:CoroutineScope,busy:MutableState<Boolean>,showInitialHint:MutableState<Boolean>,reqId:MutableIntState,job:MutableState<Job?>,regionalLoading:MutableState<Boolean>,status:MutableState<String>,requestedArea:MutableState<String>,area:MutableState<String>,stage:MutableState<String>,request:suspend(String)->String,center:MutableState<Pair<Double,Double>>,places:MutableState<List<JSONObject>>,regionalCatalog:MutableState<Boolean>,loadedArea:MutableState<String>,lastLat:Double,lastLng:Double){
    // A search that is already running wins; this call is dropped rather than queued.
    if(isBusy(busy))return
    setShowInitialHint(showInitialHint,false)
    // reqId is incremented before new work starts, as it also is on stop and on dispose, so its
    // value always differs from the one current when earlier work began.
    setRequestId(reqId,currentRequestId(reqId)+1)
    currentJob(job)?.cancel()
    setRegionalLoading(regionalLoading,false)
    setBusy(busy,true)
    setStatus(status,"loading")
    job.value=scope.launch{
    try{
        // Geocode only when the requested area differs from the one already shown
        if(currentRequestedArea(requestedArea)!=currentArea(area)){
            setStage(stage,"geocoder")
            // The geocode request runs on Dispatchers.IO, and the coroutine resumes on the scope's
            // dispatcher to write state.
            val place=withContext(Dispatchers.IO){geocodePlace(request,requestedArea)}
            // Missing coordinates are thrown here and caught below, so status becomes "failed".
            val point=ResearchedStudios.coordinates(place)?:error("Invalid place coordinates")
            setCenter(center,point)
            // The area changes only after the coordinates resolve, so a failed geocode leaves the
            // old area and the next search geocodes again.
            setArea(area,currentRequestedArea(requestedArea))
        }
        // The center read here is the one just geocoded, or the previous center when geocoding was
        // skipped.
        loadNearbyStudios(
            stage,
            request,
            places,
            regionalCatalog,
            area,
            loadedArea,
            status,
            currentCenter(center).first,
            currentCenter(center).second,
        )
    }catch(e:CancellationException){
        // Cancellation is rethrown so it is not reported as "failed"; the finally block still
        // clears busy.
        throw e
    }catch(_:Exception){
        // Any other exception, including a failed request or missing coordinates, sets "failed";
        // stage keeps its last value, so it still names the step that was running.
        setStatus(status,"failed")
    }finally{setBusy(busy,false)}
    }
}

/**
 * Loads studios around the device's location instead of a typed area. Unlike search it has no busy
 * check: it always cancels the stored job and takes over, and busy and the "loading" status are
 * set only once its coroutine runs.
 */
internal fun gps(scope:CoroutineScope,showInitialHint:MutableState<Boolean>,reqId:MutableIntState,job:MutableState<Job?>,regionalLoading:MutableState<Boolean>,context:Context,language:String,busy:MutableState<Boolean>,status:MutableState<String>,stage:MutableState<String>,area:MutableState<String>,requestedArea:MutableState<String>,center:MutableState<Pair<Double,Double>>,request:suspend(String)->String,places:MutableState<List<JSONObject>>,regionalCatalog:MutableState<Boolean>,loadedArea:MutableState<String>){
    setShowInitialHint(showInitialHint,false)
    setRequestId(reqId,currentRequestId(reqId)+1)
    currentJob(job)?.cancel()
    setRegionalLoading(regionalLoading,false)
    job.value=scope.launch{
    setBusy(busy,true)
    setStatus(status,"loading")
    setStage(stage,"location")
    try{
        // A missing LocationManager throws inside the try, so this ends as "failed" rather than
        // crashing.
        val manager:LocationManager=context.getSystemService(LocationManager::class.java)!!
        val location=locate(manager)
        // With no fix, area, center and places keep their previous values.
        if(location==null){setStatus(status,"failed")}else{
        // The shown area becomes the "nearby" label in the given language.
        setArea(area,SabaiCopy.text("nearby",language))
        // Requested and shown areas match, so a later search skips geocoding.
        setRequestedArea(requestedArea,currentArea(area))
        setCenter(center,location.latitude to location.longitude)
        // Uses the fix directly rather than reading center back.
        loadNearbyStudios(stage,request,places,regionalCatalog,area,loadedArea,status,location.latitude,location.longitude)}
    }catch(e:CancellationException){
        throw e
    }catch(_:Exception){
        setStatus(status,"failed")
    }finally{setBusy(busy,false)}
}
}

/**
 * Registers an ON_STOP observer that abandons all search work and resets open selections. On
 * dispose it removes the observer and cancels the tracked job.
 */
internal fun DisposableEffectScope.studiosLifecycleEffect(lifecycle:Lifecycle,scope:CoroutineScope,reqId:MutableIntState,regionalLoading:MutableState<Boolean>,status:MutableState<String>,busy:MutableState<Boolean>,selected:MutableState<JSONObject?>,consent:MutableState<Boolean>,changeArea:MutableState<Boolean>,job:MutableState<Job?>):DisposableEffectResult{
    // Stop pending work when the screen leaves the foreground
    val observer=LifecycleEventObserver{_,event->
        if(event==Lifecycle.Event.ON_STOP){
            // Incrementing the id and clearing regionalLoading match what each entry point does
            // before it starts work.
            setRequestId(reqId,currentRequestId(reqId)+1)
            setRegionalLoading(regionalLoading,false)
            // This cancels every child of the scope, not only the tracked job.
            scope.coroutineContext.cancelChildren()
            // Only an in-flight load is marked "interrupted"; failed or finished states are kept.
            if(currentStatus(status)=="loading")setStatus(status,"interrupted")
            // Busy is cleared now instead of waiting for the cancelled coroutines' finally blocks.
            setBusy(busy,false)
            // selected, consent and changeArea are reset, so none of them is still set when the
            // screen returns.
            setSelected(selected,null)
            setConsent(consent,false)
            setChangeArea(changeArea,false)
        }
    }
    lifecycle.addObserver(observer)
    return onDispose{
        // The observer is removed so it does not outlive the composition.
        lifecycle.removeObserver(observer)
        // On dispose only the tracked job is cancelled, unlike ON_STOP, which cancels every child
        // of the scope.
        setRequestId(reqId,currentRequestId(reqId)+1)
        currentJob(job)?.cancel()
    }
}

/**
 * Restores the default area and center and shows the researched list at once. It then refreshes
 * the regional list unless only a researched source is supplied.
 */
internal fun resetToDefaults(
    researchedSource:(()->List<JSONObject>)?,
    regionalRequest:(suspend()->String)?,
    regionalCatalog:MutableState<Boolean>,
    researched:MutableState<List<JSONObject>>,
    places:MutableState<List<JSONObject>>,
    query:MutableState<String>,
    area:MutableState<String>,
    requestedArea:MutableState<String>,
    loadedArea:MutableState<String>,
    center:MutableState<Pair<Double,Double>>,
    selected:MutableState<JSONObject?>,
    status:MutableState<String>,
    scope:CoroutineScope,
    reqId:MutableIntState,
    job:MutableState<Job?>,
    regionalLoading:MutableState<Boolean>,
    busy:MutableState<Boolean>,
    stage:MutableState<String>,
    context:Context,
) {
    setRegionalCatalog(regionalCatalog,true)
    // Places show the current researched list right away, so the screen is not empty while any
    // refresh runs.
    setPlaces(places,currentPlaces(researched))
    setSearchText(query,"")
    setArea(area,"Hua Hin")
    // Requested, loaded and shown areas all match the default, so a later search does not geocode
    // it again.
    setRequestedArea(requestedArea,currentArea(area))
    setLoadedArea(loadedArea,currentArea(area))
    // This is the default center paired with the default area name.
    setCenter(center,12.5684 to 99.9577)
    setSelected(selected,null)
    setStatus(status,"initial")
    // The refresh is skipped only when a researched source is given without a regional request.
    if(researchedSource==null||regionalRequest!=null){
        // For example, with researchedSource null the refresh runs whatever regionalRequest is;
        // with both given it runs; with only researchedSource given it is skipped and places stay
        // as the researched list.
        refreshRegional(
            scope,
            reqId,
            job,
            regionalLoading,
            busy,
            status,
            stage,
            researchedSource,
            regionalRequest,
            researched,
            places,
            regionalCatalog,
            area,
            requestedArea,
            loadedArea,
            selected,
            context,
            true,
        )
    }
}

/**
 * Selecting only stores the place; no request is made.
 */
private fun selectPlace(place:JSONObject,selected:MutableState<JSONObject?>)=setSelected(selected,place)

/**
 * The callback receives the result of Rules.repeatVisit, not the place itself.
 */
internal fun dispatchRepeatVisit(onVisit:(JSONObject)->Unit,place:JSONObject)=onVisit(Rules.repeatVisit(place))

// The typed street or place becomes the requested area; search then geocodes it and loads the studios there.
internal suspend fun studiosLocateStreet(showInitialHint:MutableState<Boolean>,reqId:MutableIntState,job:MutableState<Job?>,regionalLoading:MutableState<Boolean>,busy:MutableState<Boolean>,status:MutableState<String>,stage:MutableState<String>,dialog:MutableState<Boolean>,street:MutableState<String>,requestedArea:MutableState<String>,request:suspend(String)->String,area:MutableState<String>,center:MutableState<Pair<Double,Double>>,places:MutableState<List<JSONObject>>,regionalCatalog:MutableState<Boolean>,loadedArea:MutableState<String>)=coroutineScope{
    // Surrounding spaces are trimmed, so "  Main Road " is requested as "Main Road"; if the
    // trimmed text already equals area, search skips geocoding and only reloads studios.
    setRequestedArea(requestedArea,street.value.trim())
    // The dialog closes before search runs, even when search then returns early because another
    // search is busy.
    dialog.value=false
    // search launches into this coroutineScope, so this call suspends until that job ends, and
    // cancelling the caller also cancels the search.
    search(this,busy,showInitialHint,reqId,job,regionalLoading,status,requestedArea,area,stage,request,center,places,regionalCatalog,loadedArea,currentCenter(center).first,currentCenter(center).second)
}

/**
 * Plain accessors over the shared state; each write to a MutableState is seen by the composables
 * that read it on their next recomposition.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowInitialHint(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentRequestId(state: MutableIntState): Int = state.intValue
private fun setRequestId(state: MutableIntState, value: Int) { state.intValue = value }
private fun currentJob(state: MutableState<Job?>): Job? = state.value
private fun setRegionalLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentStatus(state: MutableState<String>): String = state.value
private fun setStatus(state: MutableState<String>, value: String) { state.value = value }
private fun setStage(state: MutableState<String>, value: String) { state.value = value }
private fun currentCenter(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value
private fun setCenter(state: MutableState<Pair<Double, Double>>, value: Pair<Double, Double>) { state.value = value }
private fun currentArea(state: MutableState<String>): String = state.value
private fun setArea(state: MutableState<String>, value: String) { state.value = value }
private fun currentRequestedArea(state: MutableState<String>): String = state.value
private fun setRequestedArea(state: MutableState<String>, value: String) { state.value = value }
private fun setLoadedArea(state: MutableState<String>, value: String) { state.value = value }
private fun currentPlaces(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun setPlaces(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun setSelected(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setRegionalCatalog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setConsent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setChangeArea(state: MutableState<Boolean>, value: Boolean) { state.value = value }
