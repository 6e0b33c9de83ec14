// Suppression rules for interstitials. Each rule's key names a time in the parameters
// (appInstallTimeInMs, currentLaunchTimeInMs, lastAdDismissedTimeInMs or a custom property), and
// its value is the least number of milliseconds that must have passed since that time
// (currentTimeInMs minus it). An ad may load or show only while every rule holds; a rule on a time
// that is not known yet holds.
function rulesHold(rulesJson, paramsJson) {
    var rules = JSON.parse(rulesJson);
    var params = JSON.parse(paramsJson);
    for (var key in rules) {
        var since = params[key];
        if (since !== undefined && since !== null && params.currentTimeInMs - since < rules[key]) {
            return "false";
        }
    }
    return "true";
}

function canLoadAd(rulesJson, paramsJson, debug) {
    return rulesHold(rulesJson, paramsJson);
}

function canShowAd(rulesJson, paramsJson, debug) {
    return rulesHold(rulesJson, paramsJson);
}
