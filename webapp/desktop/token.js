// The local web server lets a browser in when its cookies carry x-agent, x-timestamp (ms) and
// x-token = SHA-256 hex of agent + timestamp, with a timestamp of the last 10 seconds.

function sha256(text) {
    var s = unescape(encodeURIComponent(text)), K = [], H = [], W = [], words = [], n = 0, p, i, j;
    function frac(x) { return ((x - Math.floor(x)) * 4294967296) | 0; }
    function ror(x, c) { return (x >>> c) | (x << (32 - c)); }
    for (p = 2; n < 64; p++) {
        for (i = 2; i * i <= p && p % i; i++) {}
        if (i * i > p) {
            if (n < 8) H[n] = frac(Math.sqrt(p));
            K[n++] = frac(Math.cbrt(p));
        }
    }
    var bits = s.length * 8;
    s += '\x80';
    while (s.length % 64 != 56) s += '\x00';
    for (i = 0; i < s.length; i++) words[i >> 2] |= s.charCodeAt(i) << ((3 - i % 4) * 8);
    words.push((bits / 4294967296) | 0, bits | 0);
    for (j = 0; j < words.length; j += 16) {
        var a = H.slice(0);
        for (i = 0; i < 64; i++) {
            var w15 = W[i - 15], w2 = W[i - 2];
            W[i] = i < 16 ? words[j + i] | 0 : (W[i - 16] + (ror(w15, 7) ^ ror(w15, 18) ^ (w15 >>> 3))
                + W[i - 7] + (ror(w2, 17) ^ ror(w2, 19) ^ (w2 >>> 10))) | 0;
            var e = a[4];
            var t1 = a[7] + (ror(e, 6) ^ ror(e, 11) ^ ror(e, 25)) + ((e & a[5]) ^ (~e & a[6])) + K[i] + W[i];
            var t2 = (ror(a[0], 2) ^ ror(a[0], 13) ^ ror(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
            a = [(t1 + t2) | 0].concat(a);
            a[4] = (a[4] + t1) | 0;
            a.pop();
        }
        for (i = 0; i < 8; i++) H[i] = (H[i] + a[i]) | 0;
    }
    var hex = '';
    for (i = 0; i < 8; i++) hex += ('0000000' + (H[i] >>> 0).toString(16)).slice(-8);
    return hex;
}

function setToken() {
    var agent = sessionStorage.getItem('x-agent');
    if (!agent) {
        agent = 'pc-' + Math.random().toString(36).slice(2);
        sessionStorage.setItem('x-agent', agent);
    }
    var timestamp = String(Date.now());
    document.cookie = 'x-agent=' + agent + '; path=/';
    document.cookie = 'x-timestamp=' + timestamp + '; path=/';
    document.cookie = 'x-token=' + sha256(agent + timestamp) + '; path=/';
}

setToken();
setInterval(setToken, 5000);
