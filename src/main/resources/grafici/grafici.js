/*
 * Disegno dei grafici in SVG semplice, comune alle pagine grafici/<tipo>.html che HTMLEditorChart
 * carica: ogni pagina definisce l'oggetto caricaN con loadGraph, che riceve i dati costruiti da
 * TestSqlEditor.faiQueryEditor (un array di righe {"COLONNA" :valore, ...}).
 */
var grafici = {
	NS: "http://www.w3.org/2000/svg",
	colori: ["#4e79a7", "#f28e2b", "#e15759", "#76b7b2", "#59a14f", "#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac"],
	L: 600, A: 400,
	// estremi orizzontali dell'area degli assi
	X0: 60, X1: 460,

	// Crea un elemento SVG con i suoi attributi (e il testo) dentro il padre
	el: function(padre, tag, attr, testo) {
		var e = document.createElementNS(grafici.NS, tag);
		for (var k in attr) e.setAttribute(k, attr[k]);
		if (testo !== undefined) e.textContent = testo;
		padre.appendChild(e);
		return e;
	},

	// Svuota la pagina e crea l'area del grafico con il titolo e le informazioni
	area: function(titolo, info) {
		document.documentElement.style.height = document.body.style.height = "100%";
		document.body.style.margin = 0;
		document.body.style.fontFamily = "sans-serif";
		document.body.innerHTML = "";
		var svg = grafici.el(document.body, "svg", {viewBox: "0 0 " + grafici.L + " " + grafici.A, width: "100%", height: "100%", style: "display: block"});
		grafici.el(svg, "text", {x: grafici.L / 2, y: 24, "text-anchor": "middle", "font-size": 18, "class": "titolo"}, titolo);
		if (info) grafici.el(svg, "text", {x: grafici.L / 2, y: grafici.A - 6, "text-anchor": "middle", "font-size": 11, "class": "info"}, info);
		return svg;
	},

	// Le serie: i nomi delle colonne delle righe, tranne quelle escluse (nell'ordine in cui compaiono)
	serie: function(dati, escluse) {
		var s = [];
		dati.forEach(function(r) {
			Object.keys(r).forEach(function(k) {
				if (escluse.indexOf(k) < 0 && s.indexOf(k) < 0) s.push(k);
			});
		});
		return s;
	},

	// Legenda delle serie in alto a destra
	legenda: function(svg, serie) {
		serie.forEach(function(s, i) {
			grafici.el(svg, "rect", {x: grafici.L - 130, y: 40 + i * 16, width: 10, height: 10, fill: grafici.colori[i % 10]});
			grafici.el(svg, "text", {x: grafici.L - 115, y: 49 + i * 16, "font-size": 11, "class": "serie"}, s);
		});
	},

	// Assi cartesiani: scala verticale da min a max, etichette sull'asse x alle posizioni date.
	// Restituisce la funzione che porta un valore alla sua y.
	assi: function(svg, min, max, etichette, posizioni, titoloY, titoloX) {
		var x0 = grafici.X0, x1 = grafici.X1, y0 = grafici.A - 50, y1 = 45;
		if (max == min) max = min + 1;
		var y = function(v) { return y0 - (v - min) / (max - min) * (y0 - y1); };
		grafici.el(svg, "line", {x1: x0, y1: y0, x2: x1, y2: y0, stroke: "#333"});
		grafici.el(svg, "line", {x1: x0, y1: y0, x2: x0, y2: y1, stroke: "#333"});
		for (var i = 0; i <= 5; i++) {
			var v = min + (max - min) * i / 5;
			grafici.el(svg, "line", {x1: x0 - 4, y1: y(v), x2: x1, y2: y(v), stroke: "#ddd"});
			grafici.el(svg, "text", {x: x0 - 6, y: y(v) + 4, "text-anchor": "end", "font-size": 10}, Math.round(v * 100) / 100);
		}
		if (min < 0) grafici.el(svg, "line", {x1: x0, y1: y(0), x2: x1, y2: y(0), stroke: "#333"});
		etichette.forEach(function(t, i) {
			grafici.el(svg, "text", {x: posizioni[i], y: y0 + 16, "text-anchor": "middle", "font-size": 11, "class": "etichetta"}, t);
		});
		if (titoloY) grafici.el(svg, "text", {x: 14, y: (y0 + y1) / 2, "text-anchor": "middle", "font-size": 12, transform: "rotate(-90 14 " + (y0 + y1) / 2 + ")"}, titoloY);
		if (titoloX) grafici.el(svg, "text", {x: (x0 + x1) / 2, y: y0 + 34, "text-anchor": "middle", "font-size": 12}, titoloX);
		return y;
	},

	// Posizioni equidistanti di n punti sull'asse x
	posizioni: function(n) {
		var p = [];
		for (var i = 0; i < n; i++) p.push(grafici.X0 + (grafici.X1 - grafici.X0) * (i + 0.5) / n);
		return p;
	},

	// Minimo e massimo (con lo zero) dei valori delle serie
	limiti: function(dati, serie) {
		var v = [0];
		dati.forEach(function(r) {
			serie.forEach(function(s) { if (r[s] !== undefined) v.push(Number(r[s])); });
		});
		return [Math.min.apply(null, v), Math.max.apply(null, v)];
	},

	// Grafico a linee: un punto per riga alla posizione data, una linea per serie
	linee: function(svg, dati, serie, etichette, posizioni, titoloY, titoloX) {
		var m = grafici.limiti(dati, serie);
		var y = grafici.assi(svg, m[0], m[1], etichette, posizioni, titoloY, titoloX);
		serie.forEach(function(s, j) {
			var linea = grafici.el(svg, "polyline", {fill: "none", stroke: grafici.colori[j % 10], "stroke-width": 2, "class": "linea"}), punti = [];
			dati.forEach(function(r, i) {
				if (r[s] === undefined) return;
				punti.push(posizioni[i] + "," + y(Number(r[s])));
				grafici.el(grafici.el(svg, "circle", {cx: posizioni[i], cy: y(Number(r[s])), r: 4, fill: grafici.colori[j % 10], "class": "punto"}),
					"title", {}, etichette[i] + " - " + s + ": " + r[s]);
			});
			linea.setAttribute("points", punti.join(" "));
		});
		grafici.legenda(svg, serie);
	}
};
