// vatonのギフト交換画面の代わりをするスタンドイン（本物のvatonではない）。
// ポイント残高と交換済みギフトを持ち、スクリプトがたどる画面だけを出す。
// 使い方: node stubs/vaton.mjs [points] [port]   （127.0.0.1で待ち受ける）
import http from 'node:http';
import { randomInt } from 'node:crypto';
import { pathToFileURL } from 'node:url';

const BRANDS = { amazon: 'Amazonギフト券', aupay: 'au PAY ギフトカード', majica: 'majica（マジカ）', waon: 'WAONポイント' };
const AMOUNTS = [500, 1000, 3000, 5000];
const CHARS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
const yen = n => n.toLocaleString('en-US');
const html = body => `<!doctype html><meta charset="utf-8"><title>vaton</title><body>${body}</body>`;
const newCode = () => [0, 1, 2].map(() => Array.from({ length: 4 }, () => CHARS[randomInt(CHARS.length)]).join('')).join('-');

export function start(points = 10000, port = 0) {
  const state = { balance: points, gifts: [] };
  const server = http.createServer((req, res) => {
    const send = (body, status = 200) => { res.writeHead(status, { 'content-type': 'text/html; charset=utf-8' }); res.end(html(body)); };
    if (req.url === '/') return send(`<h1>vaton</h1><p>保有 ${yen(state.balance)}pt</p><a href="/point/brands">ポイント交換</a>`);
    const m = req.url.match(/^\/point\/brands(?:\/(\w+)(?:\/(\d+)(?:\/(confirm|exchange))?)?)?\/?$/);
    if (!m) return send('ページがありません', 404);
    const [, brand, amount, step] = m;
    if (!brand) return send(Object.entries(BRANDS).map(([k, v]) => `<a href="/point/brands/${k}">${v}</a>`).join('<br>'));
    const name = BRANDS[brand], a = Number(amount), base = `/point/brands/${brand}/${a}`;
    if (!name || (amount && !AMOUNTS.includes(a))) return send('ページがありません', 404);
    if (!amount) return send(`<h1>${name}</h1>` + AMOUNTS.map(n => `<a href="/point/brands/${brand}/${n}">${yen(n)}円分</a>`).join('<br>'));
    if (!step) return send(`<h1>ギフト詳細</h1><p>${name} ${yen(a)}円分（${yen(a)}pt）</p><a href="${base}/confirm">交換にすすむ</a>`);
    if (step === 'confirm')
      return send(`<p>${name} ${yen(a)}円分を${yen(a)}ptで交換します。よろしいですか？</p><form method="post" action="${base}/exchange"><button>交換する</button></form>`);
    if (req.method !== 'POST') return send('ページがありません', 404);
    if (state.balance < a) return send(`ポイントが足りません（保有 ${yen(state.balance)}pt）`, 400);
    const code = newCode();
    state.balance -= a;
    state.gifts.push({ brand: name, amount: a, code });
    send(`<h1>ギフトを交換しました</h1><button onclick="document.getElementById('code').hidden=false">ギフトを使用する</button><p id="code" hidden>${code}</p>`);
  });
  return new Promise(ok => server.listen(port, '127.0.0.1', () => ok({ server, state, url: `http://127.0.0.1:${server.address().port}` })));
}

if (process.argv[1] && import.meta.url === pathToFileURL(process.argv[1]).href)
  start(Number(process.argv[2]) || 10000, Number(process.argv[3]) || 8080).then(s => console.log(`vaton stand-in: ${s.url}/point/brands`));
