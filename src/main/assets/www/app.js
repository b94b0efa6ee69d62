// Page de l'application : connexion, accueil, catalogue, lecture par le pont Android.
// Les écrans forment une pile ; Retour (nativeBack) revient au précédent.
'use strict';

var A = window.Android;
var tv = A.isTv();
var app = document.getElementById('app');
var stack = [];
var ACTIONS = { live: 'get_live_streams', vod: 'get_vod_streams', series: 'get_series' };

function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
}

function hms(s) {
    s = Math.max(0, Math.floor(s));
    var h = Math.floor(s / 3600), m = Math.floor(s % 3600 / 60), x = s % 60;
    return (h ? h + ':' + (m < 10 ? '0' : '') : '') + m + ':' + (x < 10 ? '0' : '') + x;
}

// --- progression (localStorage, par id) ---

function progress(id) {
    try {
        return JSON.parse(localStorage.getItem('p:' + id));
    } catch (e) {
        return null;
    }
}

function mark(id) {
    var p = progress(id);
    if (!p) return '';
    if (p.fin || p.dur > 0 && p.sec >= p.dur) return '✓ vu';
    return p.sec > 0 ? '▶ reprise à ' + hms(p.sec) : '';
}

/** Position de reprise (s) : proposée s'il reste une lecture inachevée. */
function resume(id) {
    var p = progress(id);
    return p && !p.fin && !(p.dur > 0 && p.sec >= p.dur) && p.sec > 0 && confirm('Reprendre à ' + hms(p.sec) + ' ?') ? p.sec : 0;
}

function play(payload) {
    A.play(JSON.stringify(payload));
}

// --- écrans ---

function api(action, params) {
    var q = '/player_api.php?action=' + action;
    for (var k in params) q += '&' + k + '=' + encodeURIComponent(params[k]);
    return fetch(q).then(function (r) {
        if (!r.ok) throw new Error('Erreur du fournisseur (' + r.status + ')');
        return r.json();
    });
}

function go(screen) {
    stack.push(screen);
    render();
}

function render() {
    var s = stack[stack.length - 1];
    if (s.load && s.data === undefined) {
        s.data = null;
        s.load().then(function (d) {
            s.data = d;
            if (stack[stack.length - 1] === s) render();
        }, function (e) {
            stack.splice(stack.indexOf(s), 1);
            if (A.locked()) return login();
            render();
            alert(e.message);
        });
    }
    app.textContent = '';
    app.appendChild(el('h1', null, s.title));
    if (s.data === null) return app.appendChild(el('p', 'info', 'Chargement…'));
    s.view(s.data);
    if (app.childNodes.length === 1) app.appendChild(el('p', 'info', 'Aucun élément.'));
    var f = (s.last != null && app.querySelectorAll('button')[s.last]) || app.querySelector('input, button');
    if (tv && f) f.focus();
}

function button(label, sub, fn) {
    var s = stack[stack.length - 1], i = app.querySelectorAll('button').length;
    var b = el('button', 'item', label);
    if (sub) b.appendChild(el('span', 'sub', sub));
    b.onclick = function () {
        s.last = i;
        fn();
    };
    app.appendChild(b);
}

function field(id, label, type) {
    var l = el('label', null, label), i = el('input');
    i.id = id;
    i.type = type;
    i.autocomplete = 'off';
    i.dataset.label = label;
    i.addEventListener('focus', function () {
        if (tv) A.editFocus(true);
        else A.showKeyboard();
    });
    i.addEventListener('blur', function () {
        if (tv) A.editFocus(false);
    });
    if (tv) i.addEventListener('click', function () {
        A.editText(id, label, i.value, type === 'password');
    });
    l.appendChild(i);
    return l;
}

function login() {
    stack = [];
    go({ title: 'Connexion', view: function () {
        var f = el('form');
        f.appendChild(field('login', 'Identifiant', 'text'));
        f.appendChild(field('password', 'Mot de passe', 'password'));
        var b = el('button', null, 'Se connecter');
        b.type = 'submit';
        f.appendChild(b);
        f.onsubmit = function (e) {
            e.preventDefault();
            if (!tv) A.hideKeyboard();
            fetch('/api/login?user=' + encodeURIComponent(f.login.value) +
                    '&pass=' + encodeURIComponent(f.password.value))
                .then(function (r) { return r.json(); })
                .then(function (r) {
                    if (r.ok) home();
                    else alert(r.error);
                }, function () { alert('Connexion impossible'); });
        };
        app.appendChild(f);
    } });
}

function home() {
    stack = [];
    go({ title: 'EXio IPTV', view: function () {
        button('Direct', null, function () { categories('live', 'Direct'); });
        button('Films', null, function () { categories('vod', 'Films'); });
        button('Séries', null, function () { categories('series', 'Séries'); });
        app.appendChild(el('p', 'version', 'Version ' + A.version()));
    } });
}

function categories(type, title) {
    go({ title: title, load: function () { return api('get_' + type + '_categories'); }, view: function (list) {
        list.forEach(function (c) {
            button(c.category_name, null, function () { items(type, c); });
        });
    } });
}

function items(type, cat) {
    go({ title: cat.category_name, load: function () {
        return api(ACTIONS[type], { category_id: cat.category_id });
    }, view: function (list) {
        var channels = list.map(function (c) { return { id: String(c.stream_id), title: c.name }; });
        list.forEach(function (it, i) {
            if (type === 'live') {
                button(it.name, null, function () { play({ kind: 'live', list: channels, index: i }); });
                if (+it.tv_archive) button('Revoir : ' + it.name, null, function () { archive(it); });
            } else if (type === 'vod') {
                button(it.name, mark(it.stream_id), function () { film(it); });
            } else {
                button(it.name, null, function () { series(it); });
            }
        });
    } });
}

function base64(s) {
    return new TextDecoder().decode(Uint8Array.from(atob(s || ''), function (c) { return c.charCodeAt(0); }));
}

function archive(ch) {
    go({ title: 'Revoir : ' + ch.name, load: function () {
        return api('get_simple_data_table', { stream_id: ch.stream_id });
    }, view: function (d) {
        var now = Date.now() / 1000;
        (d.epg_listings || []).forEach(function (p) {
            if (!+p.has_archive || +p.stop_timestamp > now) return;
            var title = base64(p.title);
            var start = p.start.replace(/\D/g, '').slice(0, 12);
            var min = Math.round((p.stop_timestamp - p.start_timestamp) / 60);
            button(title, p.start.slice(0, 16), function () {
                play({ kind: 'catchup', id: ch.stream_id + '_' + start + '_' + min, ext: 'ts',
                    title: title, sub: ch.name + ' · ' + p.start.slice(0, 16) });
            });
        });
    } });
}

function film(it) {
    go({ title: it.name, load: function () { return api('get_vod_info', { vod_id: it.stream_id }); }, view: function (d) {
        var info = d.info || {}, id = String(it.stream_id);
        if (mark(id)) app.appendChild(el('p', 'mark', mark(id)));
        if (info.duration) app.appendChild(el('p', 'info', 'Durée : ' + info.duration));
        if (info.plot) app.appendChild(el('p', 'info', info.plot));
        button('Lecture', null, function () {
            play({ kind: 'movie', id: id, ext: it.container_extension || 'mp4', title: it.name,
                offset: resume(id), dur: +info.duration_secs || 0 });
        });
        if (info.youtube_trailer) button('Bande-annonce', null, function () {
            A.openUrl('https://www.youtube.com/watch?v=' + encodeURIComponent(info.youtube_trailer));
        });
    } });
}

function series(it) {
    go({ title: it.name, load: function () { return api('get_series_info', { series_id: it.series_id }); }, view: function (d) {
        var episodes = d.episodes || {};
        Object.keys(episodes).forEach(function (n) {
            button('Saison ' + n, null, function () { season(it, n, episodes[n]); });
        });
    } });
}

function season(it, n, eps) {
    go({ title: it.name + ' · Saison ' + n, view: function () {
        var list = eps.map(function (e) {
            return { id: String(e.id), ext: e.container_extension || 'mp4', title: it.name,
                sub: 'S' + n + 'E' + e.episode_num + ' · ' + e.title };
        });
        eps.forEach(function (e, i) {
            button(e.episode_num + '. ' + e.title, mark(e.id), function () {
                play({ kind: 'series', list: list, index: i, offset: resume(String(e.id)),
                    dur: +(e.info && e.info.duration_secs) || 0 });
            });
        });
    } });
}

// --- appels de l'application ---

window.nativeEvent = function (json) {
    var e = JSON.parse(json);
    if (e.type === 'progress') {
        localStorage.setItem('p:' + e.id, JSON.stringify({ sec: e.sec, dur: e.dur, fin: e.fin }));
    }
    if (stack.length) render();
};

window.nativeBack = function () {
    if (stack.length < 2) return false;
    stack.pop();
    render();
    return true;
};

window.nativeEditOpen = function () {
    var i = document.activeElement;
    if (i && i.tagName === 'INPUT') A.keyboard(i.id, i.dataset.label, i.value, i.type === 'password');
};

window.nativeEditDone = function (id, value) {
    var i = document.getElementById(id);
    if (i) i.value = value;
};

window.nativeAutoUpdate = function (id, before, start, end, insert) {
    var i = document.getElementById(id);
    if (i && i.value === before) i.value = before.slice(0, start) + insert + before.slice(end);
};

if (tv) document.body.classList.add('tv');
if (A.locked()) login();
else home();
