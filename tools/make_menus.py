#!/usr/bin/env python3
"""Writes the menu language files src/main/resources/menu_{en,fr,de,it,es}.bin and checks them.

  python3 tools/make_menus.py           write the five files, then run the checks
  python3 tools/make_menus.py --check   only check the files in place

File format, screens and text indices: notes/menu-file.md; MenuScreen.java is the reference.
All integers are little-endian. Texts are ISO-8859-1 with a u16 length. In the text tables
below '|' stands for a line break and '_' for a space that must survive at the end of a line.
The check is in check_menus.py; the file sizes and stage data are read from the Java sources.
"""
import os, re, struct, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src', 'main', 'resources')
LANGS = ['en', 'fr', 'de', 'it', 'es']


def java_ints(name, array):
    """The int values of `array = { ... }` in src/main/java/<name>."""
    src = open(os.path.join(ROOT, 'src', 'main', 'java', name), encoding='latin-1').read()
    body = re.search(r'\b' + array + r'\s*=\s*\{([^}]*)\}', src).group(1)
    body = re.sub(r'//[^\n]*', '', body)
    return [int(v) for v in re.findall(r'-?\d+', body)]


SIZES = java_ints('MenuScreen.java', 'languageFileSizes')   # readResourceBytes cuts longer files
TARGETS = java_ints('GameCanvas.java', 'directionTable')      # 0 reds, 1 yellows, 255 black, -1 all
SHOTS = java_ints('GameCanvas.java', 'levelShotLimits')

# ---------------------------------------------------------------------------------------------
# Texts. Keys: UI texts (placed in free table-0 slots), t35..t37 / t71 / t72 (fixed table-0
# texts), m73..m84 opponent lines, p44..p49 help pages, s*/d* stage title / description
# templates by target (R reds, Y yellows, B black, A all balls; {n} = shot limit), on/off
# (lists 0, 1), c0..c2 cities (list 2), g0..g51 in-game texts (list 5, notes §3.3).
# Big-font texts (screen titles, s*, g8 g11 g12 g16 g17 g20 g25 g27 g47) avoid ß ¡ ¿ ; + %,
# which that font lacks.
# ---------------------------------------------------------------------------------------------
LANGUAGE_NAMES = ['English', 'Français', 'Deutsch', 'Italiano', 'Español']   # screen 0, all files
OPPONENTS = ['Alfie', 'Nigel', 'Reggie', 'Vinnie', 'Rosa', 'Sal', 'Dusty', 'Jade', 'Chuck']  # list 3

TEXTS = {'en': """
title=Main menu
career=Career
two=Two players
practice=Practice
quick=Quick match
help=Help
options=Options
exit=Exit
select=Select
back=Back
play=Play
next=Next
ok=OK
language=Language
sound=Sound
aimline=Aim line
hint=Shot hint
city=City
level=Choose a level
challenge=Challenge
match=Match
stake=Stake
locked=Locked
nocash=Not enough cash
victory=Victory!
wontext=Well played! You have completed this level.
citydone=City completed!
citydonetext=You have beaten all ten levels of this city. Now try your luck in another one!
lon=London: UK 8-ball
ny=New York: US 8-ball
la=Los Angeles: 9-ball
pyrhint=Win every level of a row and build up your cash to open the row above.
h0=Controls
h1=Spin and power
h2=London rules
h3=New York rules
h4=Los Angeles rules
h5=Career
t35=Cash: $
t36=Prize: $
t37=You won $
t71=Not so fast! Win the levels below first, and come back with more cash.
t72=You need at least $200 to play me for a stake. Come back when you have it.
m73=I have set up the balls. Let us see you clear the table.
m74=This one is tricky. Mind the shot limit!
m75=Clear my table and the prize is yours.
m76=Fancy a game? Put your money on the table.
m77=New here? I will show you how it is done.
m78=You look nervous. Shall we play?
m79=Let us see who is better today.
m80=You play well, but not well enough.
m81=Win some, lose some. Ready?
m82=You again? Go easy on me this time.
m83=You have beaten me before. Not today!
m84=I have been practising. Rack them up!
p44=CONTROLS|Left and right: aim. Up and down: camera view. Fire: go on to spin, then to power. At the power step fire starts the cue and fire again strikes: the longer you wait, the harder the shot. Right key: back, or the game menu. Star key: aim line on or off. Ball in hand: move the cue ball with the arrows, fire to place it.
p45=SPIN AND POWER|At the spin step move the cue tip with the arrows: up for top spin, down for back spin, left or right for side spin. Push up against the edge for a curve shot: left and right choose its side, down cancels it. Push down against the edge for a jump shot: up cancels it. The power bar fills while you wait and the shot goes by itself when it is full.
p46=LONDON: UK 8-BALL|Reds and yellows. The first colour you pot, even on the break, is yours. Hit your own colour first, clear it, then pot the black to win. After a foul the opponent gets two visits; after a scratch the cue ball is played from the D. A break that pots nothing and sends fewer than four balls to a cushion is racked again. Pot the black too early and you lose.
p47=NEW YORK: US 8-BALL|Solids and stripes. The table stays open after the break; your first pot then gives you your group. Hit your group first, then pot a ball or send one to a cushion. Any foul gives your opponent ball in hand. After an illegal break the opponent chooses: play on, re-rack and break, or make you break again. Pot the 8 last to win.
p48=LOS ANGELES: 9-BALL|Balls 1 to 9. Always hit the lowest ball first, then pot a ball or send one to a cushion. Pot the 9 on any legal shot to win. After the break you may push out: that shot need not be legal, and your opponent then decides who plays on. A foul gives ball in hand, and a 9 potted on a foul goes back on its spot.
p49=CAREER|Choose a city and climb its pyramid of ten levels. Challenges set out the balls and a shot limit: clear them for $250, but any foul fails. Matches are played against the locals for a stake: win and you get it back with a prize. Win every level of a row and have enough cash to open the next row. Quick match plays a random open challenge.
sR=Reds in {n} shots
sY=Yellows in {n} shots
sB=Black in {n} shots
sA=All balls in {n} shots
dR=Pot all the reds in {n} shots, and the black last if it is on the table. Hit a red first and never pot a yellow.
dY=Pot all the yellows in {n} shots, and the black last if it is on the table. Hit a yellow first and never pot a red.
dB=Pot the black in {n} shots. Hit the black first every time and pot no other ball.
dA=Pot every ball in {n} shots, the black last. Never hit the black first while other balls are left.
on=On
off=Off
c0=London
c1=New York
c2=Los Angeles
g0=Foul!
g1=Player 1 wins!
g2=Player 2 wins!
g3=Player 1
g4=Player 2
g5=Breaks off
g6=Quit the game?
g7=Illegal break!
g8=Choose a group
g9=Stripes
g10=Solids
g11=Player 1 decides
g12=Player 2 decides
g13=Play as it lies
g14=Re-rack and break
g15=Opponent breaks again
g16=Player 1: push out?
g17=Player 2: push out?
g18=Yes
g19=No
g20=Pass the shot back?
g21=The computer passes
g22=Suggested shot
g23=Reds
g24=Yellows
g25=Menu
g26=Resume
g27=Statistics
g28=Restart
g29=Objective
g30=Replay
g31=Quit
g32=Retry
g33=Continue
g34=Shots
g35=Potting shots
g36=Success %
g37=Balls potted
g38=Fouls
g39=Best run
g40=Best (shots):_
g41=Challenge failed
g42=Challenge cleared!
g43=Well played!
g44=Start
g45=OK
g46=OK
g47=Loading
g48=You win!
g49=The computer wins!
g50=Back
g51=P
""", 'fr': """
title=Menu principal
career=Carrière
two=Deux joueurs
practice=Entraînement
quick=Partie rapide
help=Aide
options=Options
exit=Quitter
select=Choisir
back=Retour
play=Jouer
next=Suite
ok=OK
language=Langue
sound=Son
aimline=Ligne de visée
hint=Conseil de tir
city=Ville
level=Choix du niveau
challenge=Défi
match=Match
stake=Mise
locked=Verrouillé
nocash=Pas assez d'argent
victory=Victoire !
wontext=Bien joué ! Vous avez réussi ce niveau.
citydone=Ville conquise !
citydonetext=Vous avez gagné les dix niveaux de cette ville. Tentez votre chance dans une autre !
lon=Londres : blackball
ny=New York : 8 américain
la=Los Angeles : 9 billes
pyrhint=Gagnez tous les niveaux d'une rangée et amassez assez d'argent pour ouvrir la rangée du dessus.
h0=Commandes
h1=Effets et puissance
h2=Règles de Londres
h3=Règles de New York
h4=Règles de Los Angeles
h5=Carrière
t35=Argent : $
t36=Prix : $
t37=Gain : $
t71=Pas si vite ! Gagnez d'abord les niveaux du dessous et revenez avec plus d'argent.
t72=Il vous faut au moins $200 pour jouer contre moi. Revenez quand vous les aurez.
m73=J'ai placé les billes. Voyons si vous videz la table.
m74=Celle-ci est corsée. Attention au nombre de coups !
m75=Videz ma table et le prix est à vous.
m76=Une petite partie ? Posez votre argent sur la table.
m77=Nouveau ici ? Je vais vous montrer comment on joue.
m78=Vous avez l'air nerveux. On joue ?
m79=Voyons qui est le meilleur aujourd'hui.
m80=Vous jouez bien, mais pas assez bien.
m81=On gagne, on perd. Prêt ?
m82=Encore vous ? Soyez gentil avec moi cette fois.
m83=Vous m'avez déjà battu. Pas aujourd'hui !
m84=Je me suis entraîné. Placez les billes !
p44=COMMANDES|Gauche et droite : viser. Haut et bas : vue de la caméra. Feu : passer à l'effet, puis à la puissance. À la puissance, feu lance la queue et feu à nouveau frappe : plus vous attendez, plus le coup est fort. Touche droite : retour, ou menu du jeu. Touche étoile : ligne de visée oui ou non. Bille en main : déplacez la blanche avec les flèches, feu pour la poser.
p45=EFFETS ET PUISSANCE|À l'étape effet, déplacez le procédé avec les flèches : haut pour le coulé, bas pour le rétro, gauche ou droite pour l'effet latéral. Poussez vers le haut contre le bord pour un coup courbé : gauche et droite choisissent le côté, bas l'annule. Poussez vers le bas contre le bord pour un coup sauté : haut l'annule. La barre de puissance se remplit pendant l'attente et le coup part seul quand elle est pleine.
p46=LONDRES : BLACKBALL|Rouges et jaunes. La première couleur empochée, même à la casse, est la vôtre. Touchez d'abord votre couleur, videz-la, puis empochez la noire pour gagner. Après une faute, l'adversaire a deux visites ; si la blanche tombe, on rejoue depuis le D. Une casse qui n'empoche rien et envoie moins de quatre billes en bande est refaite. Noire empochée trop tôt : partie perdue.
p47=NEW YORK : 8 AMÉRICAIN|Pleines et rayées. La table reste ouverte après la casse ; votre premier empochage donne votre groupe. Touchez d'abord votre groupe, puis empochez une bille ou envoyez-en une en bande. Toute faute donne la bille en main à l'adversaire. Après une casse irrégulière, l'adversaire choisit : jouer, replacer et casser, ou vous faire recasser. Empochez la 8 en dernier pour gagner.
p48=LOS ANGELES : 9 BILLES|Billes 1 à 9. Touchez toujours d'abord la plus petite, puis empochez une bille ou envoyez-en une en bande. Empochez la 9 sur un coup régulier pour gagner. Après la casse, vous pouvez jouer un push out : ce coup n'a pas à être régulier, puis l'adversaire décide qui joue. Une faute donne la bille en main, et une 9 empochée sur faute revient sur sa mouche.
p49=CARRIÈRE|Choisissez une ville et gravissez sa pyramide de dix niveaux. Les défis placent les billes avec un nombre de coups limité : réussissez-les pour $250, mais toute faute est un échec. Les matchs se jouent contre les habitués pour une mise : gagnez et récupérez-la avec un prix. Gagnez toute une rangée avec assez d'argent pour ouvrir la suivante. Partie rapide lance un défi ouvert au hasard.
sR=Rouges en {n} coups
sY=Jaunes en {n} coups
sB=Noire en {n} coups
sA=Toutes en {n} coups
dR=Empochez toutes les rouges en {n} coups, puis la noire si elle est sur la table. Touchez d'abord une rouge et n'empochez aucune jaune.
dY=Empochez toutes les jaunes en {n} coups, puis la noire si elle est sur la table. Touchez d'abord une jaune et n'empochez aucune rouge.
dB=Empochez la noire en {n} coups. Touchez-la toujours en premier et n'empochez aucune autre bille.
dA=Empochez toutes les billes en {n} coups, la noire en dernier. Ne touchez jamais la noire en premier tant qu'il reste d'autres billes.
on=Activé
off=Désactivé
c0=Londres
c1=New York
c2=Los Angeles
g0=Faute !
g1=Joueur 1 gagne !
g2=Joueur 2 gagne !
g3=Joueur 1
g4=Joueur 2
g5=Casse
g6=Quitter la partie ?
g7=Casse irrégulière !
g8=Choix du groupe
g9=Rayées
g10=Pleines
g11=Joueur 1 choisit
g12=Joueur 2 choisit
g13=Jouer tel quel
g14=Replacer et casser
g15=L'adversaire recasse
g16=Push out, joueur 1 ?
g17=Push out, joueur 2 ?
g18=Oui
g19=Non
g20=Rendre le coup ?
g21=L'ordinateur passe
g22=Coup conseillé
g23=Rouges
g24=Jaunes
g25=Menu
g26=Reprendre
g27=Statistiques
g28=Recommencer
g29=Objectif
g30=Revoir
g31=Quitter
g32=Réessayer
g33=Continuer
g34=Coups
g35=Coups réussis
g36=Réussite %
g37=Billes empochées
g38=Fautes
g39=Meilleure série
g40=Record (coups) :_
g41=Défi échoué
g42=Défi réussi !
g43=Bien joué !
g44=Commencer
g45=OK
g46=OK
g47=Chargement
g48=Vous gagnez !
g49=L'ordinateur gagne !
g50=Retour
g51=J
""", 'de': """
title=Hauptmenü
career=Karriere
two=Zwei Spieler
practice=Training
quick=Schnelles Spiel
help=Hilfe
options=Optionen
exit=Beenden
select=Wählen
back=Zurück
play=Spielen
next=Weiter
ok=OK
language=Sprache
sound=Ton
aimline=Ziellinie
hint=Stoßtipp
city=Stadt
level=Level wählen
challenge=Aufgabe
match=Match
stake=Einsatz
locked=Gesperrt
nocash=Zu wenig Geld
victory=Sieg!
wontext=Gut gespielt! Du hast dieses Level geschafft.
citydone=Stadt geschafft!
citydonetext=Du hast alle zehn Level dieser Stadt gewonnen. Versuch dein Glück in einer anderen!
lon=London: Blackball
ny=New York: 8-Ball
la=Los Angeles: 9-Ball
pyrhint=Gewinne alle Level einer Reihe und sammle genug Geld, um die Reihe darüber zu öffnen.
h0=Steuerung
h1=Effet und Kraft
h2=Regeln London
h3=Regeln New York
h4=Regeln Los Angeles
h5=Karriere
t35=Geld: $
t36=Preis: $
t37=Gewinn: $
t71=Nicht so schnell! Gewinne erst die Level darunter und komm mit mehr Geld wieder.
t72=Du brauchst mindestens $200, um gegen mich zu spielen. Komm wieder, wenn du sie hast.
m73=Ich habe die Kugeln aufgestellt. Mal sehen, ob du den Tisch abräumst.
m74=Die hier ist knifflig. Denk an die Stoßzahl!
m75=Räum meinen Tisch ab, und der Preis gehört dir.
m76=Lust auf ein Spiel? Leg dein Geld auf den Tisch.
m77=Neu hier? Ich zeige dir, wie man spielt.
m78=Du wirkst nervös. Spielen wir?
m79=Mal sehen, wer heute besser ist.
m80=Du spielst gut, aber nicht gut genug.
m81=Mal gewinnt man, mal verliert man. Bereit?
m82=Du schon wieder? Sei diesmal nett zu mir.
m83=Du hast mich schon geschlagen. Heute nicht!
m84=Ich habe geübt. Bau die Kugeln auf!
p44=STEUERUNG|Links und rechts: zielen. Hoch und runter: Kameraansicht. Feuer: weiter zum Effet, dann zur Kraft. Bei der Kraft startet Feuer das Queue, erneut Feuer stößt: Je länger du wartest, desto härter der Stoß. Rechte Taste: zurück oder Spielmenü. Sterntaste: Ziellinie an oder aus. Ball in der Hand: Weiße mit den Pfeilen bewegen, Feuer legt sie ab.
p45=EFFET UND KRAFT|Beim Effet bewegst du die Queuespitze mit den Pfeilen: hoch für Nachläufer, runter für Rückläufer, links oder rechts für Seiteneffet. Drücke oben gegen den Rand für einen Kurvenstoß: links und rechts wählen die Seite, runter bricht ab. Drücke unten gegen den Rand für einen Sprungstoß: hoch bricht ab. Der Kraftbalken füllt sich beim Warten; ist er voll, geht der Stoß von selbst los.
p46=LONDON: BLACKBALL|Rote und Gelbe. Die erste versenkte Farbe, auch beim Anstoß, gehört dir. Triff zuerst deine Farbe, räume sie ab und versenke dann die Schwarze zum Sieg. Nach einem Foul hat der Gegner zwei Aufnahmen; fällt die Weiße, wird aus dem D gespielt. Ein Anstoß ohne versenkte Kugel, bei dem weniger als vier Kugeln eine Bande treffen, wird neu aufgebaut. Schwarze zu früh versenkt: verloren.
p47=NEW YORK: 8-BALL|Volle und Halbe. Nach dem Anstoß ist der Tisch offen; deine erste versenkte Kugel bestimmt deine Gruppe. Triff zuerst deine Gruppe, dann versenke eine Kugel oder schicke eine an die Bande. Jedes Foul gibt dem Gegner Ball in der Hand. Nach einem ungültigen Anstoß wählt der Gegner: weiterspielen, neu aufbauen und anstoßen oder dich erneut anstoßen lassen. Versenke die 8 zuletzt zum Sieg.
p48=LOS ANGELES: 9-BALL|Kugeln 1 bis 9. Triff immer zuerst die niedrigste Kugel, dann versenke eine oder schicke eine an die Bande. Versenke die 9 mit einem gültigen Stoß zum Sieg. Nach dem Anstoß darfst du einen Push-out spielen: Der Stoß muss nicht gültig sein, danach entscheidet der Gegner, wer weiterspielt. Ein Foul gibt Ball in der Hand, und eine mit Foul versenkte 9 kommt zurück auf ihren Punkt.
p49=KARRIERE|Wähle eine Stadt und erklimme ihre Pyramide aus zehn Leveln. Aufgaben stellen die Kugeln auf und begrenzen die Stöße: Gelöst bringen sie $250, aber jedes Foul scheitert. Matches spielst du gegen Einheimische um einen Einsatz: Gewinne ihn mit einem Preis zurück. Gewinne alle Level einer Reihe und habe genug Geld, um die nächste Reihe zu öffnen. Schnelles Spiel startet eine zufällige offene Aufgabe.
sR=Rote in {n} Stössen
sY=Gelbe in {n} Stössen
sB=Schwarze: {n} Stösse
sA=Alle in {n} Stössen
dR=Versenke alle Roten in {n} Stößen, danach die Schwarze, falls sie auf dem Tisch liegt. Triff zuerst eine Rote und versenke keine Gelbe.
dY=Versenke alle Gelben in {n} Stößen, danach die Schwarze, falls sie auf dem Tisch liegt. Triff zuerst eine Gelbe und versenke keine Rote.
dB=Versenke die Schwarze in {n} Stößen. Triff sie immer zuerst und versenke keine andere Kugel.
dA=Versenke alle Kugeln in {n} Stößen, die Schwarze zuletzt. Triff nie zuerst die Schwarze, solange andere Kugeln liegen.
on=An
off=Aus
c0=London
c1=New York
c2=Los Angeles
g0=Foul!
g1=Spieler 1 gewinnt!
g2=Spieler 2 gewinnt!
g3=Spieler 1
g4=Spieler 2
g5=Stößt an
g6=Spiel beenden?
g7=Ungültiger Anstoß!
g8=Gruppe wählen
g9=Halbe
g10=Volle
g11=Spieler 1 wählt
g12=Spieler 2 wählt
g13=Weiterspielen
g14=Neu aufbauen, anstoßen
g15=Gegner stößt erneut an
g16=Spieler 1: Push-out?
g17=Spieler 2: Push-out?
g18=Ja
g19=Nein
g20=Stoss zurückgeben?
g21=Der Computer passt
g22=Stoßvorschlag
g23=Rote
g24=Gelbe
g25=Menü
g26=Weiter
g27=Statistik
g28=Neustart
g29=Ziel
g30=Wiederholung
g31=Beenden
g32=Nochmal
g33=Fortsetzen
g34=Stöße
g35=Stöße mit Treffer
g36=Erfolg %
g37=Versenkte Kugeln
g38=Fouls
g39=Beste Serie
g40=Bestwert (Stöße):_
g41=Aufgabe verfehlt
g42=Aufgabe gelöst!
g43=Gut gespielt!
g44=Los
g45=OK
g46=OK
g47=Laden
g48=Du gewinnst!
g49=Der Computer gewinnt!
g50=Zurück
g51=S
""", 'it': """
title=Menu principale
career=Carriera
two=Due giocatori
practice=Allenamento
quick=Partita veloce
help=Aiuto
options=Opzioni
exit=Esci
select=Scegli
back=Indietro
play=Gioca
next=Avanti
ok=OK
language=Lingua
sound=Audio
aimline=Linea di mira
hint=Consiglio di tiro
city=Città
level=Scegli il livello
challenge=Sfida
match=Partita
stake=Puntata
locked=Bloccato
nocash=Pochi soldi
victory=Vittoria!
wontext=Ben giocato! Hai completato questo livello.
citydone=Città conquistata!
citydonetext=Hai vinto tutti i dieci livelli di questa città. Ora tenta la fortuna in un'altra!
lon=Londra: blackball
ny=New York: palla 8
la=Los Angeles: palla 9
pyrhint=Vinci tutti i livelli di una fila e accumula abbastanza soldi per aprire la fila sopra.
h0=Comandi
h1=Effetto e forza
h2=Regole di Londra
h3=Regole di New York
h4=Regole di Los Angeles
h5=Carriera
t35=Soldi: $
t36=Premio: $
t37=Vincita: $
t71=Non così in fretta! Vinci prima i livelli sotto e torna con più soldi.
t72=Ti servono almeno $200 per giocare contro di me. Torna quando li avrai.
m73=Ho sistemato le bilie. Vediamo se ripulisci il tavolo.
m74=Questa è difficile. Attento al limite di tiri!
m75=Ripulisci il mio tavolo e il premio è tuo.
m76=Una partita? Metti i soldi sul tavolo.
m77=Sei nuovo? Ti mostro io come si gioca.
m78=Mi sembri nervoso. Giochiamo?
m79=Vediamo chi è il migliore oggi.
m80=Giochi bene, ma non abbastanza.
m81=A volte si vince, a volte si perde. Pronto?
m82=Ancora tu? Stavolta vacci piano.
m83=Mi hai già battuto. Ma non oggi!
m84=Mi sono allenato. Prepara le bilie!
p44=COMANDI|Sinistra e destra: mira. Su e giù: inquadratura. Fuoco: passa all'effetto, poi alla forza. Alla forza, fuoco avvia la stecca e fuoco di nuovo tira: più aspetti, più forte è il tiro. Tasto destro: indietro o menu di gioco. Tasto asterisco: linea di mira sì o no. Bilia in mano: muovi la bianca con le frecce, fuoco per posarla.
p45=EFFETTO E FORZA|All'effetto sposta il puntale con le frecce: su per il colpo alto, giù per il colpo basso, sinistra o destra per l'effetto laterale. Spingi in alto contro il bordo per un tiro a curva: sinistra e destra scelgono il lato, giù annulla. Spingi in basso contro il bordo per un tiro saltato: su annulla. La barra della forza si riempie mentre aspetti e il tiro parte da solo quando è piena.
p46=LONDRA: BLACKBALL|Rosse e gialle. Il primo colore che imbuchi, anche in spaccata, è tuo. Colpisci prima il tuo colore, finiscilo, poi imbuca la nera per vincere. Dopo un fallo l'avversario ha due visite; se cade la bianca si riparte dalla D. Una spaccata che non imbuca nulla e manda meno di quattro bilie in sponda si ripete. Nera imbucata troppo presto: partita persa.
p47=NEW YORK: PALLA 8|Piene e rigate. Dopo la spaccata il tavolo è aperto; la tua prima bilia imbucata decide il tuo gruppo. Colpisci prima il tuo gruppo, poi imbuca una bilia o mandane una in sponda. Ogni fallo dà all'avversario la bilia in mano. Dopo una spaccata irregolare l'avversario sceglie: giocare, ricomporre e spaccare, o farti spaccare di nuovo. Imbuca la 8 per ultima per vincere.
p48=LOS ANGELES: PALLA 9|Bilie da 1 a 9. Colpisci sempre prima la bilia più bassa, poi imbuca una bilia o mandane una in sponda. Imbuca la 9 con un tiro valido per vincere. Dopo la spaccata puoi fare un push out: quel tiro può non essere valido, poi l'avversario decide chi gioca. Un fallo dà la bilia in mano, e una 9 imbucata con fallo torna sul suo punto.
p49=CARRIERA|Scegli una città e scala la sua piramide di dieci livelli. Le sfide dispongono le bilie con un limite di tiri: superale per $250, ma ogni fallo le fa fallire. Le partite si giocano contro i locali per una puntata: vinci e la riprendi con un premio. Vinci tutti i livelli di una fila e abbi soldi a sufficienza per aprire la fila dopo. Partita veloce avvia una sfida aperta a caso.
sR=Rosse in {n} tiri
sY=Gialle in {n} tiri
sB=Nera in {n} tiri
sA=Tutte in {n} tiri
dR=Imbuca tutte le rosse in {n} tiri, poi la nera se è sul tavolo. Colpisci prima una rossa e non imbucare gialle.
dY=Imbuca tutte le gialle in {n} tiri, poi la nera se è sul tavolo. Colpisci prima una gialla e non imbucare rosse.
dB=Imbuca la nera in {n} tiri. Colpiscila sempre per prima e non imbucare altre bilie.
dA=Imbuca tutte le bilie in {n} tiri, la nera per ultima. Non colpire mai prima la nera finché restano altre bilie.
on=Sì
off=No
c0=Londra
c1=New York
c2=Los Angeles
g0=Fallo!
g1=Vince il giocatore 1!
g2=Vince il giocatore 2!
g3=Giocatore 1
g4=Giocatore 2
g5=Spacca
g6=Abbandonare la partita?
g7=Spaccata irregolare!
g8=Scegli il gruppo
g9=Rigate
g10=Piene
g11=Giocatore 1 sceglie
g12=Giocatore 2 sceglie
g13=Gioca così
g14=Ricomponi e spacca
g15=L'avversario rispacca
g16=Giocatore 1: push out?
g17=Giocatore 2: push out?
g18=Sì
g19=No
g20=Restituire il tiro?
g21=Il computer passa
g22=Tiro consigliato
g23=Rosse
g24=Gialle
g25=Menu
g26=Riprendi
g27=Statistiche
g28=Ricomincia
g29=Obiettivo
g30=Replay
g31=Esci
g32=Riprova
g33=Continua
g34=Tiri
g35=Tiri riusciti
g36=Successo %
g37=Bilie imbucate
g38=Falli
g39=Serie migliore
g40=Record (tiri):_
g41=Sfida fallita
g42=Sfida superata!
g43=Ben giocato!
g44=Via
g45=OK
g46=OK
g47=Caricamento
g48=Hai vinto!
g49=Vince il computer!
g50=Indietro
g51=G
""", 'es': """
title=Menú principal
career=Carrera
two=Dos jugadores
practice=Práctica
quick=Partida rápida
help=Ayuda
options=Opciones
exit=Salir
select=Elegir
back=Volver
play=Jugar
next=Seguir
ok=OK
language=Idioma
sound=Sonido
aimline=Línea de tiro
hint=Consejo de tiro
city=Ciudad
level=Elige un nivel
challenge=Desafío
match=Partida
stake=Apuesta
locked=Bloqueado
nocash=Sin dinero
victory=Victoria
wontext=¡Bien jugado! Has completado este nivel.
citydone=Ciudad superada
citydonetext=Has ganado los diez niveles de esta ciudad. ¡Prueba suerte en otra!
lon=Londres: blackball
ny=Nueva York: bola 8
la=Los Ángeles: bola 9
pyrhint=Gana todos los niveles de una fila y reúne dinero suficiente para abrir la fila de arriba.
h0=Controles
h1=Efecto y fuerza
h2=Reglas de Londres
h3=Reglas de Nueva York
h4=Reglas de Los Ángeles
h5=Carrera
t35=Dinero: $
t36=Premio: $
t37=Ganancia: $
t71=¡No tan deprisa! Gana antes los niveles de abajo y vuelve con más dinero.
t72=Necesitas al menos $200 para jugar contra mí. Vuelve cuando los tengas.
m73=He colocado las bolas. A ver si limpias la mesa.
m74=Esta es difícil. ¡Cuidado con el límite de tiros!
m75=Limpia mi mesa y el premio es tuyo.
m76=¿Una partida? Pon tu dinero sobre la mesa.
m77=¿Eres nuevo? Te enseñaré cómo se juega.
m78=Te veo nervioso. ¿Jugamos?
m79=A ver quién es mejor hoy.
m80=Juegas bien, pero no lo bastante.
m81=Unas se ganan y otras se pierden. ¿Listo?
m82=¿Tú otra vez? Esta vez no seas duro conmigo.
m83=Ya me has ganado antes. ¡Hoy no!
m84=He estado practicando. ¡Coloca las bolas!
p44=CONTROLES|Izquierda y derecha: apuntar. Arriba y abajo: vista de la cámara. Fuego: pasar al efecto y luego a la fuerza. En la fuerza, fuego arranca el taco y fuego otra vez golpea: cuanto más esperes, más fuerte. Tecla derecha: volver o menú de juego. Tecla asterisco: línea de tiro sí o no. Bola en mano: mueve la blanca con las flechas y pulsa fuego para colocarla.
p45=EFECTO Y FUERZA|En el efecto mueve la punta del taco con las flechas: arriba para efecto alto, abajo para efecto bajo, izquierda o derecha para efecto lateral. Empuja hacia arriba contra el borde para un tiro con curva: izquierda y derecha eligen el lado, abajo lo anula. Empuja hacia abajo contra el borde para un tiro con salto: arriba lo anula. La barra de fuerza se llena mientras esperas y, llena, el tiro sale solo.
p46=LONDRES: BLACKBALL|Rojas y amarillas. El primer color que metas, incluso en el saque, es el tuyo. Toca primero tu color, límpialo y mete la negra para ganar. Tras una falta el rival tiene dos tiros; si metes la blanca, se juega desde la D. Un saque que no mete nada y manda menos de cuatro bolas a la banda se repite. Negra metida antes de tiempo: partida perdida.
p47=NUEVA YORK: BOLA 8|Lisas y rayadas. Tras el saque la mesa está abierta; tu primera bola metida decide tu grupo. Toca primero tu grupo y luego mete una bola o manda una a la banda. Cualquier falta da bola en mano al rival. Tras un saque ilegal el rival elige: seguir, recolocar y sacar, o hacerte sacar de nuevo. Mete la 8 la última para ganar.
p48=LOS ÁNGELES: BOLA 9|Bolas del 1 al 9. Toca siempre primero la bola más baja y luego mete una bola o manda una a la banda. Mete la 9 con un tiro válido para ganar. Tras el saque puedes hacer un push out: ese tiro no tiene que ser válido y luego el rival decide quién juega. Una falta da bola en mano, y una 9 metida con falta vuelve a su punto.
p49=CARRERA|Elige una ciudad y sube su pirámide de diez niveles. Los desafíos colocan las bolas con un límite de tiros: supéralos por $250, pero cualquier falta los hace fallar. Las partidas se juegan contra los locales por una apuesta: gana y la recuperas con un premio. Gana todos los niveles de una fila y ten dinero suficiente para abrir la siguiente. Partida rápida juega un desafío abierto al azar.
sR=Rojas en {n} tiros
sY=Amarillas: {n} tiros
sB=Negra en {n} tiros
sA=Todas en {n} tiros
dR=Mete todas las rojas en {n} tiros y luego la negra si está en la mesa. Toca primero una roja y no metas ninguna amarilla.
dY=Mete todas las amarillas en {n} tiros y luego la negra si está en la mesa. Toca primero una amarilla y no metas ninguna roja.
dB=Mete la negra en {n} tiros. Tócala siempre primero y no metas ninguna otra bola.
dA=Mete todas las bolas en {n} tiros, la negra al final. No toques nunca primero la negra mientras queden otras bolas.
on=Sí
off=No
c0=Londres
c1=Nueva York
c2=Los Ángeles
g0=¡Falta!
g1=¡Gana el jugador 1!
g2=¡Gana el jugador 2!
g3=Jugador 1
g4=Jugador 2
g5=Rompe
g6=¿Salir de la partida?
g7=¡Saque ilegal!
g8=Elige grupo
g9=Rayadas
g10=Lisas
g11=Jugador 1 elige
g12=Jugador 2 elige
g13=Jugar como está
g14=Recolocar y sacar
g15=El rival saca de nuevo
g16=Push out: jugador 1
g17=Push out: jugador 2
g18=Sí
g19=No
g20=Devolver el tiro
g21=El ordenador pasa
g22=Tiro sugerido
g23=Rojas
g24=Amarillas
g25=Menú
g26=Seguir
g27=Estadísticas
g28=Reiniciar
g29=Objetivo
g30=Repetición
g31=Salir
g32=Reintentar
g33=Continuar
g34=Tiros
g35=Tiros buenos
g36=Acierto %
g37=Bolas metidas
g38=Faltas
g39=Mejor serie
g40=Récord (tiros):_
g41=Desafío fallido
g42=¡Desafío superado!
g43=¡Bien jugado!
g44=Empezar
g45=OK
g46=OK
g47=Cargando
g48=¡Has ganado!
g49=¡Gana el ordenador!
g50=Volver
g51=J
"""}

# UI texts go to the table-0 slots the code leaves free (0-34, 39-43, then 85 up), in this order.
UI = ('empty l0 l1 l2 l3 l4 title career two practice quick help options exit select back play '
      'next ok language sound aimline hint city level challenge match stake locked nocash victory '
      'wontext citydone citydonetext lon ny la pyrhint h0 h1 h2 h3 h4 h5').split()
FREE = [i for i in range(256) if not 35 <= i <= 38 and not 44 <= i <= 84]
IDX = dict(zip(UI, FREE))
IDX.update({'p%d' % i: i for i in range(44, 50)})

# ---------------------------------------------------------------------------------------------
# Panel layouts (table 4). Panel: (anchor, font, x, y, width, height); anchor 17 centres, 20 is
# left. Fonts: 0 small (line 17), 1 small (18), 2 big (26). Menu panels end at or above y 399.
# ---------------------------------------------------------------------------------------------
TITLE = (17, 2, 0, 10, 352, 30)
FACE = (20, 0, 0, 50, 352, 110)                       # kind 15 face + kind 16 message, font 0
LAYOUTS = [
    [TITLE, (17, 1, 0, 56, 352, 342)],                                           # 0 list
    [TITLE, (20, 1, 10, 56, 332, 342)],                                          # 1 text page
    [TITLE, (17, 1, 0, 50, 352, 125), (17, 1, 0, 190, 352, 64)],                 # 2 city choice
    [TITLE, (17, 1, 0, 46, 352, 20), (17, 1, 0, 80, 352, 185), (17, 1, 10, 278, 332, 120)],  # 3 pyramid
    [TITLE, FACE, (17, 2, 0, 168, 352, 32), (17, 1, 0, 206, 352, 60)],          # 4 opponent
    [TITLE, FACE, (17, 1, 0, 168, 352, 22), (17, 1, 0, 200, 352, 70)],          # 5 stake choice
    [TITLE, (17, 1, 10, 56, 332, 90), (17, 1, 0, 156, 352, 40)],                # 6 career win
]

# ---------------------------------------------------------------------------------------------
# Screens (table 2): (layout, item panel, [entries of each panel], [items], left key, right key).
# A record is (text, type, param, action); the action byte is also the drawMenuItem kind.
# ---------------------------------------------------------------------------------------------
def T(key): return [(key, 0, 0, 0)]                    # a plain one-line entry
def K(kind, typ=0): return ('empty', typ, 0, kind)     # an entry drawn by its kind
SEL, BACK2, BACK5, OK5 = ('select', 8, 0, 0), ('back', 3, 2, 0), ('back', 3, 5, 0), ('ok', 3, 5, 0)
FACE_ENTRIES = [K(15), K(16)]
STUB = (0, 1, [T('title'), []], [], None, BACK2)
SCREENS = [
    (0, 1, [T('language'), []], [('l%d' % i, 0, 0, i + 1) for i in range(5)], SEL, None),     # 0
    STUB,                                                                                       # 1
    (0, 1, [T('title'), []], [('career', 3, 4, 0), ('two', 3, 13, 0), ('practice', 3, 14, 0),
        ('quick', 0, 0, 6), ('help', 3, 16, 0), ('options', 3, 18, 0), ('exit', 0, 0, 27)],
        SEL, None),                                                                             # 2
    STUB,                                                                                       # 3
    (2, 2, [T('career'), [K(12), K(7, 2)], []], [('city', 4, 2, 0)], ('ok', 3, 5, 0), BACK2),   # 4
    (3, 3, [T('level'), [K(12)], [K(9, 2)], [('pyrhint', 1, 0, 0)]], [],
        ('play', 3, 6, 0), ('back', 3, 4, 0)),                                                  # 5
    (4, 3, [T('challenge'), FACE_ENTRIES, [K(10)], [K(13)]], [], ('play', 0, 0, 11), BACK5),   # 6
    (4, 3, [T('match'), FACE_ENTRIES, [K(13)], [K(12)]], [], ('next', 3, 8, 0), BACK5),        # 7
    (5, 3, [T('stake'), FACE_ENTRIES, [K(12)], []], [('stake', 4, 6, 17)],
        ('play', 3, 5, 11), BACK5),                                                             # 8
    (4, 3, [T('locked'), FACE_ENTRIES, [], []], [], OK5, BACK5),                               # 9
    (4, 3, [T('nocash'), FACE_ENTRIES, [], []], [], OK5, BACK5),                               # 10
    (6, 2, [T('victory'), [('wontext', 1, 0, 0)], [K(20), K(12)]], [], ('next', 3, 5, 19), None),  # 11
    (1, 1, [T('citydone'), [('citydonetext', 1, 0, 0)]], [], OK5, None),                        # 12
    (0, 1, [T('two'), []], [(c, 0, 0, 21 + i) for i, c in enumerate(['lon', 'ny', 'la'])],
        ('play', 8, 0, 0), BACK2),                                                              # 13
    (0, 1, [T('practice'), []], [(c, 0, 0, 24 + i) for i, c in enumerate(['lon', 'ny', 'la'])],
        ('play', 8, 0, 0), BACK2),                                                              # 14
    STUB,                                                                                       # 15
    (0, 1, [T('help'), []], [('h%d' % i, 3, 17, 28 + i) for i in range(6)], SEL, BACK2),       # 16
    (1, 1, [T('help'), [('p44', 1, 0, 0)]], [], None, ('back', 3, 16, 0)),                      # 17
    (0, 1, [T('options'), []], [('sound', 4, 0, 34), ('aimline', 4, 1, 0), ('hint', 4, 1, 0),
        ('language', 3, 0, 0)], SEL, BACK2),                                                    # 18
]


def stage_key(k):
    return {0: 'R', 1: 'Y', 255: 'B'}.get(TARGETS[k], 'A')


def enc(s):
    return s.replace('|', '\n').replace('_', ' ').encode('latin-1')


def build(lang):
    t = dict(line.split('=', 1) for line in TEXTS[lang].strip().split('\n'))
    t.update({'empty': ''}, **{'l%d' % i: n for i, n in enumerate(LANGUAGE_NAMES)})
    texts = {IDX[k]: t[k] for k in UI + ['p%d' % i for i in range(44, 50)]}
    for i in (35, 36, 37, 71, 72) + tuple(range(73, 85)):
        texts[i] = t['t%d' % i if i < 73 else 'm%d' % i]
    texts[38] = t['t36'] + '0' * 7          # rebuilt at run time as text 36 + up to 7 digits
    for k in range(21):
        texts[50 + k] = t['d' + stage_key(k)].format(n=SHOTS[k])
    table0 = [enc(texts[i]) for i in range(max(texts) + 1)]
    lists = [[t['on'], t['off']], [t['on'], t['off']], [t['c0'], t['c1'], t['c2']], OPPONENTS,
             [t['s' + stage_key(k)].format(n=SHOTS[k]) for k in range(21)],
             [t['g%d' % i] for i in range(52)], ['$0000000'] * 3]   # list 6: rebuilt "$amount"
    lists = [[enc(s) for s in l] for l in lists]

    def rec(r):
        if r is None:
            return b'\xff\xff\x00\x00'
        key, typ, param, action = r
        return bytes([IDX[key], typ, param, action])
    screens = []
    for layout, ipanel, panels, items, left, right in SCREENS:
        entries = [e for p in panels for e in p]
        counts = [len(p) for p in panels] + [0] * (4 - len(panels))
        screens.append(bytes([len(entries), len(items), layout, ipanel, 0, 0] + counts) + rec(left)
                       + rec(right) + b''.join(rec(r) for r in entries + items))
    layouts = [struct.pack('<iBbbB', len(ps), 0, 0, -1, 0) + b''.join(
        struct.pack('<iiiBBhhhh', -1, 0xFFFFFF, 0xFFFF00, *p) for p in ps) for ps in LAYOUTS]

    # File: key table | table 0 | table 1 and its lists | table 2 + screens | table 4 + layouts |
    # text pool. Equal texts share their bytes, except text 38 and list 6, which are rewritten.
    def index_size(blobs): return 4 + 4 * len(blobs)
    pos = [4 + 8 * 4]
    pos.append(pos[-1] + index_size(table0))                       # table 1
    list_pos = [pos[-1] + index_size(lists)]
    for l in lists:
        list_pos.append(list_pos[-1] + index_size(l))
    pos.append(list_pos.pop())                                     # table 2
    pos.append(pos[-1] + index_size(screens) + sum(map(len, screens)))   # table 4
    pool_start = pos[-1] + index_size(layouts) + sum(map(len, layouts))
    pool, seen = bytearray(), {}

    def put(b, own=False):
        b = struct.pack('<H', len(b)) + b
        if not own and b in seen:
            return seen[b]
        offset = pool_start + len(pool)
        pool.extend(b)
        if not own:
            seen[b] = offset
        return offset

    def index(offsets):
        return struct.pack('<%di' % (len(offsets) + 1), len(offsets), *offsets)

    def packed(blobs, start):
        offs, at = [], start + index_size(blobs)
        for b in blobs:
            offs.append(at)
            at += len(b)
        return index(offs) + b''.join(blobs)
    out = struct.pack('<9i', 4, 0, pos[0], 1, pos[1], 2, pos[2], 4, pos[3])
    out += index([put(b, i == 38) for i, b in enumerate(table0)])
    out += index(list_pos)
    for n, l in enumerate(lists):
        out += index([put(b, n == 6) for b in l])
    out += packed(screens, pos[2]) + packed(layouts, pos[3])
    assert len(out) == pool_start
    return out + pool


if __name__ == '__main__':
    if '--check' not in sys.argv:
        for lang in LANGS:
            data = build(lang)
            with open(os.path.join(RES, 'menu_%s.bin' % lang), 'wb') as f:
                f.write(data)
            print('menu_%s.bin: %d bytes' % (lang, len(data)))
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import check_menus
    sys.exit(check_menus.main())
