// Called by the app with the concert command's state ("turn on" or "turn off"); each playing page
// gives its own texts in data-on and data-off.
function changeState(msg) {
    var el = document.getElementById('state');
    var on = msg != 'turn off';
    el.className = on ? 'on' : 'off';
    el.textContent = on ? document.body.dataset.on : document.body.dataset.off;
}
